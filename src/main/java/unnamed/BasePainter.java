package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the thumb of a list's scroll bar against the list's right edge.
 */
public abstract class BasePainter {
    /** The width the bar takes from the list. */
    public abstract int getWidth();

    /** The shortest thumb; a thumb that would be shorter gets this length. */
    public abstract int getMinThumbHeight();

    /**
     * Paints the thumb to the left of rightX, from top + thumbOffset down thumbLength pixels.
     */
    public abstract void paint(Graphics g, int rightX, int top, int thumbOffset, int thumbLength);
}
