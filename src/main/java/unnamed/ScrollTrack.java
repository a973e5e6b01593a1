package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollTrack extends ScrollElement {

    int color;

    public ScrollTrack(){}


    public ScrollTrack (int scheme) {
        color = StyleManager.getColor(scheme, 1);
    }

    public final int getWidth() {
        return StyleManager.scrollbarWidth;
    }

    public final int getHeight() {
        return StyleManager.scrollbarMinHeight;
    }

    /**
     * x is the right edge; the track is drawn scrollbarWidth pixels to its left.
     */
    public final void paint(Graphics g, int x, int y, int offset, int length) {

        g.setColor(color);
        x -= StyleManager.scrollbarWidth;
        Painter.drawImage(g, x, y + offset, StyleManager.scrollTrackTop);
        Painter.drawImage(g, x, y + offset + length - StyleManager.scrollTrackCapHeight,
                StyleManager.scrollTrackBottom);
        // The middle is filled only when the caps leave room. With cap height 4 and length 20, 12
        // pixels are filled, starting 4 below offset.
        if (length > StyleManager.scrollTrackCapHeight << 1) {
            g.fillRect(x, y + offset + StyleManager.scrollTrackCapHeight,
                    StyleManager.scrollbarWidth, length - (StyleManager.scrollTrackCapHeight << 1));
        }
    }
}
