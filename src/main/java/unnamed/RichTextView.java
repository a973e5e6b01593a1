/*
 * Shows text that has been split into lines of TextElement runs, paints only the lines in view,
 * and lets the user step between link-like runs with keys. setText stores the text and drops the
 * laid-out elements. layout, through layoutText, rebuilds them with TextElement.layoutLines, so it
 * must run before paint can draw anything. layoutText also numbers each run of navigable elements
 * and keeps the first element of each run in linkElements. handleKey moves selectedLink through
 * these runs, getSelectedText returns the selected run's substring, and drawElement draws the
 * selected run with its highlight. setText and paint share one lock, so painting never mixes old
 * elements with new text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Display text which in addition to plain text can contain links and smiles.
 */
public final class RichTextView extends StyledItem {

    /**
     * Null after setText until layoutText runs again. paint paints nothing while it is null.
     */
    private TextElement[][] elements;

    /**
     * Number of laid-out lines: elements.length after a layout, or 0 for empty text.
     */
    private int lineCount;

    /**
     * Total pixel height of all lines, lineCount * lineHeight, set by layout.
     */
    private int contentHeight;

    /**
     * Set from the font in setFont, then replaced in layoutText by the taller of the font height
     * and the tallest element line when links are parsed.
     */
    private int lineHeight;

    /**
     * Read only by layout; when false, both scroll offsets are reset to 0 instead of applying
     * vertical alignment.
     */
    private boolean wrapEnabled = true;

    /**
     * Set by layout: 0 when the content fits, otherwise the clamped overflow value, which is also
     * used as scrollY.
     */
    private int scrollX;

    /**
     * Pixel shift from the content top to the top of firstVisibleLine, computed as
     * firstVisibleLine * lineHeight - scrollY; paint and the link visibility checks add it.
     */
    private int yOffset;

    /**
     * First line paint draws, inclusive; always clamped into 0..lineCount-1 by getLineIndex.
     */
    private int firstVisibleLine;

    /**
     * Last line paint draws, inclusive; -1 when there are no lines, so the paint loop does not
     * run.
     */
    private int lastVisibleLine;

    /**
     * True when the laid-out content is taller than the inner area, which switches layout from
     * alignment to scrolling.
     */
    private boolean needsScroll;

    /**
     * Guards text and elements between setText and paint.
     */
    private Object lock = new Object();

    /**
     * Account id passed to TextElement.layoutLines and EmoticonSet.getInstance, so layout and
     * emoticons follow that account's set.
     */
    private int accountId;

    /**
     * Number of navigable runs found by layoutText; valid selections are 0..linkCount-1.
     */
    private int linkCount = 0;

    /**
     * Index of the selected run, or -1 for none; it indexes linkElements and is compared with
     * TextElement.getIndex when drawing.
     */
    private int selectedLink = -1;

    /**
     * First element of each navigable run, in text order, so elementAt(n) is where run n starts.
     */
    private Vector linkElements;

    /**
     * When false, handleKey returns false at once and links are drawn in plain text colour with no
     * underline or highlight.
     */
    private boolean navigable = false;

    /**
     * Together with navigable, decides whether layoutText asks TextElement to parse links.
     */
    private boolean selectable = false;

    private int startOffset = 0;

    /**
     * The id picks the account used for layout and emoticon lookups.
     */
    public RichTextView(int id) {
        accountId = id;
    }

    /**
     * Clearing elements under the lock that paint also holds means paint never draws old elements
     * against the new text; nothing is drawn until layout runs again.
     */
    public final void setText(String text) {
        synchronized (lock) {
            super.setText(text);
            elements = null;
        }
    }

    /**
     * Screen should advice all message components about screen's active font
     * 
     * @param font
     *            Font
     */
    public final void setFont(Font font) {
        super.setFont(font);
        // The font height becomes the default line height; the next layoutText may raise it if
        // link parsing is on.
        lineHeight = font.getHeight();
    }

    /**
     * Enables selection of text.
     */
    public final void enableSelection(boolean active) {
        this.selectable = active;
    }

    /**
     * Enables navigation using links inside the text.
     */
    public final void enableNavigation(boolean active) {
        this.navigable = active;
    }

    /**
     * Returns the height of the text.
     */
    public final int getContentHeight() {
        return contentHeight;
    }

    /**
     * Returns text selected inside the text view.
     * 
     * @return String
     */
    public final String getSelectedText() {
        // Returns null when no run is selected, including -1 and an index left beyond linkCount
        // after a relayout with fewer links.
        if (selectedLink < 0 || selectedLink > linkCount - 1) {
            return null;
        }
        TextElement element = (TextElement) linkElements.elementAt(selectedLink);
        int line = element.getLine();
        String text = null;

        // The selected run's line must lie in the visible window, whose top is one line above
        // scrollTop so a partly visible line still counts. Example: scrollTop 100, lineHeight 14
        // and viewportHeight 200 accept line tops from 86 to 300.
        int topBoundary = scrollTop - lineHeight;
        int bottomBoundary = scrollTop + viewportHeight;
        int lineYPos = paddingTop + y;

        lineYPos += yOffset + lineHeight * line;
        if (lineYPos < topBoundary || lineYPos > bottomBoundary) {
        } else {
            int type;
            int end;
            int start;
            start = element.getStart();
            end = element.getEnd();
            type = element.getType();
            // Elements of type 0 yield no text, so the result stays null.
            if (type != 0) {
                text = this.text.substring(start, end);
            }
            // check if aplication download
            if (type == 6) {
                AppContext.getInstance().setBusy(true);
            }
        }
        return text;
    }

    /**
     * Lay out text inside the richTextView. In case when autoHeight is true,
     * the whole text will be layed out in one area. The viewportHeight will be
     * ignored.
     */
    public final void layout() {
        // Inner width is always rebuilt from the current width, so layout must follow any width or
        // padding change.
        innerWidth = width - paddingLeft - paddingRight;
        // Every line is laid out and visible, and the item grows to fit. Example: 4 lines of 14 px
        // with paddings 2 and 2 give height 60.
        if (autoHeight) {
            layoutText(text, (selectable || navigable));
            innerHeight = lineCount * lineHeight;
            innerHeight = contentHeight = innerHeight;
            height = innerHeight + paddingTop + paddingBottom;
            firstVisibleLine = 0;
            lastVisibleLine = lineCount - 1;
            yOffset = 0;
        } else {
            // Fixed-height mode: inner height comes from the item height, and null text or a
            // non-positive inner width leaves the previous line state untouched.
            innerHeight = height - paddingTop - paddingBottom;
            if (text != null && innerWidth > 0) {
                layoutText(text, (selectable || navigable));
                int scrollY = 0;
                int scrollXBefore = scrollX;
                contentHeight = lineCount * lineHeight;
                // Overflow decides between aligning the text inside the box and scrolling it.
                needsScroll = (contentHeight > innerHeight);
                if (!wrapEnabled) {
                    scrollY = 0;
                    scrollX = 0;
                } else {
                    // Content that fits is aligned by verticalAlign: 2 puts it at the bottom, 1 centres
                    // it. A negative scrollY pushes yOffset down. Example: contentHeight 30,
                    // innerHeight 50 and verticalAlign 2 give scrollY -20 and yOffset 20.
                    if (!needsScroll) {
                        scrollX = 0;
                        switch (verticalAlign) {
                        case 2:
                            scrollY = contentHeight - innerHeight;
                            break;
                        case 1:
                            scrollY = (contentHeight - innerHeight) / 2;
                            break;
                        default:
                            break;
                        }
                    } else {
                        scrollX = StringUtil.clamp(0, 0, contentHeight
                                - innerHeight);
                        scrollY = scrollX;
                    }
                }
                firstVisibleLine = getLineIndex(scrollY);
                lastVisibleLine = getLineIndex(scrollY + innerHeight - 1);
                yOffset = firstVisibleLine * lineHeight - scrollY;
                if (scrollX != scrollXBefore) {
                }
            }
        }

    }

    /**
     * Paints only while holding the lock, and only after layout has built elements for the current
     * text.
     */
    public final void paint(Graphics g) {
        synchronized (lock) {
            if (text != null && elements != null && innerWidth > 0) {
                int lineY;
                int elementY;
                int elementX;
                int lineX = x + paddingLeft;
                // Holds the content top y until the loop reuses it as the line index.
                int lineNumber = y + paddingTop;

                // The clip is narrowed to the inner box and restored at the end, so the save and
                // restore calls must stay paired.
                saveClip(g);
                g.clipRect(lineX, lineNumber, innerWidth, innerHeight);

                // Same visibility window as the link checks: a line whose top falls outside it is
                // skipped, but x still advances past its elements.
                int topBoundary = scrollTop - lineHeight;
                int bottomBoundary = scrollTop + viewportHeight;

                g.setColor(textColor);
                g.setFont(font);
                // Drawing starts yOffset below the content top, which applies bottom or centre
                // alignment and any scroll offset.
                lineY = lineNumber + yOffset;
                elementX = lineX;
                for (lineNumber = firstVisibleLine; lineNumber <= lastVisibleLine; ++lineNumber) {
                    // draw line number lineNumber
                    int lineLength = 0;
                    // 1 = centered, 2 = right aligned
                    if (horizontalAlign == 1 || horizontalAlign == 2) {
                        // Alignment needs the line width first. Example: with innerWidth 100 and a
                        // line 60 wide, centred text starts 20 in and right-aligned text 40 in.
                        for (int index = 0; index < elements[lineNumber].length; ++index) {
                
                            lineLength += elements[lineNumber][index].getWidth();
                        }

                        if (horizontalAlign == 1) {
                            elementX += (innerWidth - lineLength) / 2;
                        } else if (horizontalAlign == 2) {
                            elementX += innerWidth - lineLength;
                        }
                    }
                    for (int elementNumber = 0; elementNumber < elements[lineNumber].length; ++elementNumber) {
                        TextElement element = elements[lineNumber][elementNumber];
                        elementY = lineY;
                        if (elementY >= topBoundary
                                && elementY <= bottomBoundary) {
                            // A failing element is logged and skipped, so the rest of the line and
                            // later lines still draw.
                            try {
                                drawElement(g, text, elementX, elementY + StyleManager.textOffsetY,
                                        element);
                            } catch (Exception ex) {
                                Log.logException("drawElement", ex,
                                        "probably because the text changed and we're trying to draw the previous text...");
                            }
                        }
                        // x advances by each element's width whether or not it was drawn, keeping
                        // later elements in place.
                        elementX += element.getWidth();
                    }
                    lineY += lineHeight;
                    // Resetting x for the next line also removes the alignment shift added for
                    // this line.
                    elementX = lineX;
                }

                restoreClip(g);
            }
        }
    }

    /**
     * Chooses the drawing by element type: 1 is plain text, 3 and 4 are link styles, 2 is an
     * emoticon with text fallback and 6 is a picture icon; any other type draws nothing.
     */
    private void drawElement(Graphics g, String text, int x, int y,
            TextElement element) {
        switch (element.getType()) {
        case 1:
            g.setColor(textColor);
            g.drawSubstring(text, element.getStart(), element.getEnd()
                    - element.getStart(), x, y,
                    Graphics.TOP | Graphics.LEFT);
            break;

        case 3:
            // setColor has been done inside
            if (navigable) {
                // A selected link gets blue text and underline. Otherwise both use the text
                // colour.
                if (focused
                        && element.getIndex() == selectedLink) {
                    g.setColor(0, 0, 255);
                    int linePos = y + g.getFont().getBaselinePosition() + 1
                            + StyleManager.underlineUrl;
                    g.drawLine(x, linePos, x + element.getWidth(), linePos);
                } else {
                    g.setColor(textColor);
                    int linePos = y + g.getFont().getBaselinePosition() + 1
                            + StyleManager.underlineUrl;
                    g.drawLine(x, linePos, x + element.getWidth(), linePos);
                }
            } else
                g.setColor(textColor);

            g.drawSubstring(text, element.getStart(), element.getEnd()
                    - element.getStart(), x, y,
                    Graphics.TOP | Graphics.LEFT);
            break;
        case 4:
            // In this style a selected run gets a cyan box behind blue text instead of an
            // underline, while an unselected one is underlined in the text colour.
            if (navigable) {
                if (focused
                        && element.getIndex() == selectedLink) {
                    g.setColor(0, 255, 255);
                    g.fillRect(x, y, element
                            .getWidth(), element.getHeight());
                    g.setColor(0, 0, 255);
                } else {
                    g.setColor(textColor);
                    int linePos = y + g.getFont().getBaselinePosition() + 1
                            + StyleManager.underlineUrl;
                    g.drawLine(x, linePos, x + element.getWidth(), linePos);
                }
            } else
                g.setColor(textColor);
            g.drawSubstring(text, element.getStart(), element.getEnd()
                    - element.getStart(), x, y,
                    Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
            // The emoticon image is looked up from the element's substring; if none is found, the
            // raw characters are drawn instead.
            EmoticonSet emoticonsSet = EmoticonSet.getInstance(accountId);
            Image image = null;
            if ((image = emoticonsSet.getEmoticonImage(text, element.getStart(),
                    element.getEnd())) != null) {
                // The image is centred vertically on the line. Example: font height 16 and image
                // height 10 move it (16 - 10 + 1) / 2 = 3 px down; an image taller than the font
                // gives (0 + 1) / 2 = 0.
                g.drawImage(image, x, y
                        + (Math.max(g.getFont().getHeight(), image.getHeight()) - image
                                .getHeight() + 1) / 2, Graphics.TOP
                        | Graphics.LEFT);
            } else {
                g.setColor(textColor);
                g.drawSubstring(text, element.getStart(), element.getEnd()
                        - element.getStart(), x,
                        y, Graphics.TOP
                                | Graphics.LEFT);
            }
            break;
        case 6:
            EmoticonSet.getInstance(accountId);
            // The icon uses its selected form only while the view is focused and this run is the
            // selected one.
            image = EmoticonSet
                    .getPicImage(focused
                            && element.getIndex() == selectedLink);
            g.drawImage(image, x, y
                    + (Math.max(g.getFont().getHeight(), image.getHeight()) - image
                            .getHeight() + 1) / 2, Graphics.TOP | Graphics.LEFT);
            break;

        default:
            break;
        }
    }

    /**
     * Clamps a content y to a line index. Example: lineHeight 14 and lineCount 5 map y 30 to 2, y
     * 70 to 4 and y -5 to 0; with lineCount 0, any positive y gives -1.
     */
    private int getLineIndex(int y) {
        if (y <= 0) {
            return 0;
        }
        if (y >= lineCount * lineHeight) {
            return (lineCount - 1);
        }
        return y / lineHeight;
    }

    /**
     * Returns the height between 2 lines.
     */
    public final int getLineHeight() {
        return lineHeight;
    }

    private void layoutText(String text, boolean parseLinks) {
        int currentLink = -1;
        int previousType = 0;
        // Empty text leaves no lines and no links.
        if ("".equals(text)) {
            lineCount = linkCount = 0;
            return;
        }

        // Link parsing is on only when selection or navigation is enabled, as passed in by layout.
        elements = TextElement.layoutLines(accountId, text, font, innerWidth,
                parseLinks);

        // Consecutive elements of the same navigable type share one index, and a new index begins
        // whenever the type differs from the previous element, even across lines. Example: types
        // 1, 3, 3, 1, 3 give the two 3s index 0 and the last 3 index 1. Only each run's first
        // element goes into linkElements.
        if (elements != null) {
            linkElements = new Vector();
            for (int i = 0; i < elements.length; i++) {
                for (int j = 0; j < elements[i].length; j++) {
                    TextElement element = elements[i][j];
                    int type = element.getType();
                    // element types that can be navigated
                    if (type == 4
                            || type == 3
                            || type == 6) {
                        if (previousType != type) {
                            currentLink++;
                            linkElements.addElement(element);
                        }
                        element.setIndex(currentLink);
                    }
                    previousType = type;
                }
            }
            // With no navigable elements currentLink stays -1, so linkCount is 0.
            linkCount = currentLink + 1;
            if (parseLinks) {
                // Parsed lines may hold elements taller than the font, so the line height grows to
                // the tallest line.
                lineHeight = Math.max(font.getHeight(), TextElement
                        .maxLineHeight(elements));
            } else {
                lineHeight = font.getHeight();
            }
            lineCount = elements.length;
        }
    }

    /**
     * Moves the link selection down or up. When the selection is moved the
     * event will be consumed, otherwise focus should be moved.
     */
    public final boolean handleKey(int keyCode) {
        // Key -2 moves to the next run and -1 to the previous. The key is consumed only when the
        // target run's line lies in the visible window; otherwise false is returned so the caller
        // can scroll or move focus.
        boolean result;
        if (!navigable) {
            return false;
        }
        if (linkCount > 0) {
            switch (keyCode) {
            case -2: {
                result = false;
                TextElement currentElement = null;
                // From selectedLink -1 this looks at element 0, so the first press selects the
                // first run.
                if (selectedLink + 1 < linkElements.size()) {
                    currentElement = (TextElement) linkElements.elementAt(selectedLink + 1);
                }
                if (currentElement != null) {
                    int topBoundary;
                    int bottomBoundary;
                    int lineNumber;
                    int lineYPos;
                    lineNumber = currentElement.getLine();

                    topBoundary = scrollTop - lineHeight;
                    bottomBoundary = scrollTop + viewportHeight;
                    lineYPos = y + paddingTop;

                    lineYPos += (yOffset + (lineHeight * lineNumber));
                    if (selectedLink < (linkCount - 1)) {
                        if (lineYPos >= topBoundary
                                && lineYPos <= bottomBoundary) {
                            selectedLink++;
                            result = true;
                        }
                    }
                }
                if (result) {
                    return true;
                }
                {
                    break;
                }
            }

            case -1: {
                result = false;
                TextElement currentElement = null;
                // At 0 or -1 there is no previous run, so the key is not consumed.
                if (selectedLink > 0) {
                    currentElement = (TextElement) linkElements.elementAt(selectedLink - 1);
                }
                if (currentElement != null) {
                    int topBoundary;
                    int bottomBoundary;
                    int lineNumber;
                    int lineYPos;
                    lineNumber = currentElement.getLine();

                    topBoundary = scrollTop - lineHeight;
                    bottomBoundary = scrollTop + viewportHeight;
                    lineYPos = y + paddingTop;
                    lineYPos += (yOffset + (lineHeight * lineNumber));
                    if (selectedLink > 0) {
                        if (lineYPos >= topBoundary
                                && lineYPos <= bottomBoundary) {
                            selectedLink--;
                            result = true;
                        }
                    }
                }
                if (result) {
                    return true;
                }
                {
                    break;
                }
            }

            default:
                break;
            }
        }
        return false;
    }

    /**
     * This version of screen does not support screen scrolling using numeric
     * keypad.
     */
    public final boolean handleNumericKey(int keyCode) {
        return false;
    }

    /**
     * Scrolling down is not handled by this control.
     */
    public final boolean handleDown() {
        return false;
    }

    /**
     * Selects the last link in the text.
     */
    public final boolean selectLast() {
        // With no links this sets -1, meaning nothing is selected; the result is always false.
        selectedLink = linkCount - 1;
        return false;
    }

    /**
     * Selects the first link in the text.
     */

    public final boolean selectFirst() {
        // Sets 0 even when there are no links; getSelectedText then returns null, since 0 >
        // linkCount - 1.
        selectedLink = 0;
        return false;
    }

    /**
     * Clear link selection inside the content.
     */
    public final void clearSelection() {
        selectedLink = -1;

    }

    /**
     * Reset selction inside the content control.
     */
    public final void resetSelection() {
        selectedLink = -1;
    }
}
