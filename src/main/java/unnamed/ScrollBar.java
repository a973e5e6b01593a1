package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws a vertical bar from one image: the top and bottom caps are fixed at cornerHeight rows, and
 * the rows between them are tiled to fill the remaining length.
 */
public final class ScrollBar extends BasePainter {
    private static Settings settings = Settings.getInstance();

    private Image image;
    private int cornerHeight;
    private int minimumHeight;

    public int getWidth() {
        return image.getWidth();
    }

    public int getMinThumbHeight() {
        return minimumHeight;
    }

    public ScrollBar(int accountId) {
        image = StyleManager.loadAccountImage(accountId, "scrollbar.png");
        cornerHeight = settings.getInt("scrollBarGenericCornerH", 5);
        minimumHeight = settings.getInt("scrollBarGenericMinimumH", 20);
    }

    public void paint(Graphics g, int x, int y, int offset, int length) {
        int w = image.getWidth();
        int imageH = image.getHeight();
        // The bar is drawn to the left of x, so x marks its right edge.
        int px = x - w;
        // Draw top
        g.drawRegion(image, 0, 0, w, cornerHeight, Sprite.TRANS_NONE, px, y + offset, Graphics.TOP | Graphics.LEFT);
        // Draw bottom
        g.drawRegion(image, 0, imageH - cornerHeight, w, cornerHeight,
                Sprite.TRANS_NONE, px, y + offset + length - cornerHeight, Graphics.TOP | Graphics.LEFT);
        // Draw vertical tile
        if (length > cornerHeight << 1) {
            // Only tiles when there is space between the two caps. For example, with cornerHeight
            // 5 and length 30, 20 pixels are tiled from the image's middle rows.
            Painter.drawTiled(g, image, px, y + offset + cornerHeight,
                    length - (cornerHeight << 1), cornerHeight, imageH - (cornerHeight << 1));
        }
    }
}
