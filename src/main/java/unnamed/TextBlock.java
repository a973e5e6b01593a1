package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text label: one line, or wrapped lines when setWrapping(true). horizontalAlign aligns each line in the
 * inner box (0 left, 1 centre, 2 right); textColor is the text colour. A line wider than the inner
 * box scrolls while scrolling is on: each paint moves it scrollStep pixels to the left, and after
 * the end it starts over. Owners of scrolling text repaint it every scrollInterval ms.
 */
public class TextBlock extends StyledItem {
    /** The period of the repaints that move a scrolling text, in ms. */
    public static final int scrollInterval = 150;
    private static final int scrollStep = 2;

    /** The wrapped lines, or the whole text as one line. */
    private String[] lines = new String[0];
    private boolean scrolling = true;
    private int scrollOffset;

    public TextBlock() {
    }

    /** Single-line text scrolls when too long; otherwise it wraps. */
    public final void setSingleLine(boolean singleLine) {
        setWrapping(!singleLine);
    }

    /** Turns the scrolling of a too long line on or off. */
    public final void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /** Puts a scrolling text back to its start. */
    public final void resetScroll() {
        scrollOffset = 0;
    }

    /** Whether the text is wider than the inner box. */
    public final boolean isOverflowing() {
        if (isDirty()) {
            layout();
        }
        return lines.length == 1 && font != null && font.stringWidth(lines[0]) > innerWidth;
    }

    /** The height of the lines without padding. */
    public final int getTextHeight() {
        return getHeight() - paddingTop - paddingBottom;
    }

    public int getHeight() {
        if (isDirty()) {
            layout();
        }
        return height;
    }

    /**
     * Breaks the text into lines that fit the inner width, at spaces where it can; the height
     * fits the lines.
     */
    public void layout() {
        super.layout();
        lines = text == null ? new String[0]
                : autoHeight && innerWidth > 0 ? wrap(text, font, innerWidth) : new String[] {text};
        setHeight(Math.max(1, lines.length) * font.getHeight() + paddingTop + paddingBottom);
    }

    private static String[] wrap(String text, Font font, int width) {
        Vector result = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < length && text.charAt(end) != '\n' && text.charAt(end) != ' ' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && end < length && text.charAt(end) != '\n') {
                // A character wider than the line still takes a line of its own.
                end++;
            }
            result.addElement(text.substring(start, end));
            start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    /** Fills the component's rectangle in the current colour. */
    public final void fillBackground(Graphics g) {
        g.fillRect(x, y, width, height);
    }

    public void paint(Graphics g) {
        paint(g, paintMode);
    }

    /**
     * Draws the lines in the inner box. mode is the reason of the repaint (see paintMode);
     * subclasses draw their background before calling this.
     */
    public void paint(Graphics g, int mode) {
        if (isDirty()) {
            layout();
        }
        if (lines.length == 0) {
            return;
        }
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.clipRect(x + paddingLeft, y + paddingTop, innerWidth, height - paddingTop - paddingBottom);
        g.setColor(textColor);
        g.setFont(font);
        int lineY = y + paddingTop;
        for (int i = 0; i < lines.length; i++, lineY += font.getHeight()) {
            int free = innerWidth - font.stringWidth(lines[i]);
            int lineX = x + paddingLeft;
            if (free < 0) {
                if (scrolling) {
                    scrollOffset = scrollOffset + scrollStep > -free ? 0 : scrollOffset + scrollStep;
                    lineX -= scrollOffset;
                }
            } else if (horizontalAlign == 1) {
                lineX += free / 2;
            } else if (horizontalAlign == 2) {
                lineX += free;
            }
            g.drawString(lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
}
