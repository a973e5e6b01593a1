/*
 * Paints a vertical bar segment, in the account's colour 1, from offset over length pixels: a top
 * cap shape, a bottom cap shape, and a filled bar between them when length exceeds two cap
 * heights. getWidth and getMinThumbHeight return fixed sizes from StyleManager.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollTrack extends BasePainter {

    int color;

    public ScrollTrack(){}


    public ScrollTrack (int accountId) {
        color = StyleManager.getColor(accountId, 1);
    }

    public final int getWidth() {
        return StyleManager.scrollTrackWidth;
    }

    public final int getMinThumbHeight() {
        return StyleManager.scrollThumbMinHeight;
    }

    /**
     * x is the right edge; the track is drawn scrollTrackWidth pixels to its left.
     */
    public final void paint(Graphics g, int x, int y, int offset, int length) {

        g.setColor(color);
        x -= StyleManager.scrollTrackWidth;
        Painter.drawShape(g, x, y + offset, StyleManager.scrollCapTop);
        Painter.drawShape(g, x, y + offset + length - StyleManager.scrollCapHeight,
                StyleManager.scrollCapBottom);
        // E.g. a cap height of 3 and a length of 10 fill 4 pixels starting at offset+3; a length
        // of 6 or less draws only the caps.
        if (length > StyleManager.scrollCapHeight << 1) {
            g.fillRect(x, y + offset + StyleManager.scrollCapHeight,
                    StyleManager.scrollTrackWidth, length - (StyleManager.scrollCapHeight << 1));
        }
    }
}
