package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers: shapes from row tables, boxes, gradients and tiled images.
 */
public final class Painter {
    /** paintBox flag: a frame weight pixels thick in colors[0]. */
    public static final int FRAME = 1;
    /** paintBox flag: the inside filled with the last colour. */
    public static final int FILL = 2;
    /** paintBox flag: a vertical gradient from colors[0] at the top to colors[1] at the bottom. */
    public static final int GRADIENT = 4;

    /**
     * Draws a shape in the current colour, one row per pixel from y down: row i starts
     * shape[0][i] pixels right of x and is shape[1][i] pixels long (the marker, bar and scroll
     * cap tables of StyleManager).
     */
    public static void drawShape(Graphics g, int x, int y, int[][] shape) {
        for (int i = 0; i < shape[0].length; i++) {
            g.fillRect(x + shape[0][i], y + i, shape[1][i], 1);
        }
    }

    /**
     * Draws a box from the flags FRAME, FILL and GRADIENT (other bits are ignored); the fill
     * stays inside the frame.
     */
    public static void paintBox(Graphics g, int x, int y, int width, int height, int flags,
            int weight, int[] colors) {
        if ((flags & GRADIENT) != 0) {
            for (int i = 0; i < height; i++) {
                g.setColor(blend(colors[0], colors[1], i, height - 1));
                g.fillRect(x, y + i, width, 1);
            }
        }
        int inset = (flags & FRAME) != 0 ? weight : 0;
        if ((flags & FILL) != 0) {
            g.setColor(colors[colors.length - 1]);
            g.fillRect(x + inset, y + inset, width - 2 * inset, height - 2 * inset);
        }
        if ((flags & FRAME) != 0) {
            g.setColor(colors[0]);
            for (int i = 0; i < weight; i++) {
                g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
            }
        }
    }

    /** The colour step parts of the way from a to b; a when parts is 0. */
    private static int blend(int a, int b, int step, int parts) {
        if (parts <= 0) {
            return a;
        }
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = (a >> shift) & 0xFF;
            int to = (b >> shift) & 0xFF;
            result |= (from + (to - from) * step / parts) << shift;
        }
        return result;
    }

    /**
     * Fills height pixels from y down with the image rows srcY..srcY+srcHeight-1, repeated; the
     * image's left edge is at x.
     */
    public static void drawTiled(Graphics g, Image image, int x, int y, int height, int srcY,
            int srcHeight) {
        for (int done = 0; done < height; done += srcHeight) {
            g.drawRegion(image, 0, srcY, image.getWidth(), Math.min(srcHeight, height - done),
                    Sprite.TRANS_NONE, x, y + done, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Covers the rectangle with copies of the image, from its top left corner. */
    public static void drawImage(Graphics g, Image image, int x, int y, int width, int height) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int top = y; top < y + height; top += image.getHeight()) {
            for (int left = x; left < x + width; left += image.getWidth()) {
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
