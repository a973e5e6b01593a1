package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollTrack extends BasePainter {

    int color;

    public ScrollTrack(){}


    public ScrollTrack (int scheme) {
        color = StyleManager.getColor(scheme, 1);
    }

    public final int getWidth() {
        return StyleManager.avatarSpan;
    }

    public final int getMinThumbHeight() {
        return StyleManager.avatarTotalSpan;
    }

    /**
     * x is the right edge; the track is drawn avatarSpan pixels to its left.
     */
    public final void paint(Graphics g, int x, int y, int offset, int length) {

        g.setColor(color);
        x -= StyleManager.avatarSpan;
        Painter.drawShape(g, x, y + offset, StyleManager.avatarOffsets);
        Painter.drawShape(g, x, y + offset + length - StyleManager.avatarCount,
                StyleManager.avatarWidths);
        // The middle is filled only when the caps leave room. With cap height 4 and length 20, 12
        // pixels are filled, starting 4 below offset.
        if (length > StyleManager.avatarCount << 1) {
            g.fillRect(x, y + offset + StyleManager.avatarCount,
                    StyleManager.avatarSpan, length - (StyleManager.avatarCount << 1));
        }
    }
}
