/*
 * A single-line text entry that builds its text from phone keypad presses. A new digit inserts the
 * first character of that key after the cursor, and pressing the same digit again quickly cycles
 * that character through the key's letters. The cursor index position and the inclusive visible
 * slice viewStart..viewEnd move together, and every edit calls updateView, which scrolls the slice
 * to fit the pixel width that paintContent measures. Until the first paint that width is unknown,
 * so layout waits through pendingScroll. In the base class's wrap mode every character is drawn as
 * '*' except the one just typed, which stays readable until 1500 ms pass with no key press.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class T9TextField extends TextEditorBase
{
    /**
     * First and last visible indexes, both inclusive; viewEnd is -1 for an empty field. position
     * is the index of the character just left of the cursor, or -1 when the cursor is before the
     * first character.
     */
    private int viewStart;
    private int viewEnd;
    /**
     * Pixel width available for text, measured on each paint; it is -1 until the first paint, and
     * while it is -1 updateView postpones its work.
     */
    private int textWidth;
    /**
     * Digit of the previous key press, which lets appendDigit tell a repeat from a new key.
     */
    private int lastDigit;
    /**
     * Set when layout had to wait for a width; scrollFromEnd records which side updateView should
     * trim from when paintContent runs it.
     */
    private boolean pendingScroll;
    private boolean scrollFromEnd;
    /**
     * Width of the widest mode name, measured once on the first paint and reserved at the right of
     * the frame for the mode label.
     */
    private int labelWidth;
    /**
     * Colors passed to Painter.paintBox for an unfocused field; focusColors puts the screen's
     * style color 1 in the first slot instead.
     */
    private int unfocusedColors[] = {
        0xa8a8a8, 0xffffff
    };
    private int focusColors[];

    /**
     *    Constructor for custom key maps
     */
    public T9TextField(int sid, KeyMap keyMap[], int len, int constraints, int textFlags)
    {
        super(constraints, textFlags, keyMap);
        // Both the buffer capacity and the length limit come from len; appendChar and commitText
        // never let the text grow past it.
        text = new StringBuffer(len);
        maxLength = len;
        setFocusable(true);
        textWidth = -1;
        menuItem = null;
        labelWidth = -1;
        super.setActive(false);
        screenId = sid;
        resetInput();
        focusColors = (new int[]{ StyleManager.getColor(sid, 1), 0xffffff });
    }

    /**
     *    Constructor for default key maps
     */
    public T9TextField(int sid, int len, int constraints, int textFlags)
    {
        // With these default maps, mode 0, the one resetInput restores, is lower case.
        this(sid, new KeyMap[] {
            KeyMap.LOWER_CASE, KeyMap.UPPER_CASE, KeyMap.NUMERIC
        }, len, constraints, textFlags);
    }

    /**
     *    Set cursor position
     */
    public final void setCursor(int pos)
    {
        // After the base update, the cursor is placed on viewEnd and the view restarts at 0;
        // layout waits for the next paint, which trims from the start.
        super.setCursor(pos);
        position = viewEnd;
        viewStart = 0;
        pendingScroll = true;
        scrollFromEnd = false;
    }

    /**
     *    Reset input
     */
    protected final void resetInput()
    {
        // Leaves an empty field: cursor before the first character, an empty view, and the first
        // key map.
        super.resetInput();
        pendingScroll = false;
        lastDigit = -1;
        text = new StringBuffer(maxLength);
        modeIndex = 0;
        position = -1;
        viewStart = 0;
        viewEnd = -1;
    }

    /**
     *    Append a character to the text field
     */
    protected final boolean appendChar(char ch)
    {
        // Returns false without any change once maxLength characters are held.
        if(text.length() < maxLength)
        {
            // A successful insert lets a quick repeat of the same key cycle this character.
            editable = true;
            boolean fromEnd = false;
            // When the cursor is after the last character, the character is appended. The first
            // character typed into an empty field also turns on the commit soft key.
            if(position == text.length() - 1)
            {
                text.append(ch);
                viewEnd++;
                position++;
                if(position == 0)
                {
                    pendingCommit = true;
                    updateSoftKeys(pendingCommit);
                }
            } else
            {
                // Otherwise the character is inserted after the cursor, and fromEnd is true unless
                // the cursor was at the view's right edge. For example, in "abc" with position 0,
                // typing x gives "axbc" with position 1.
                if(position == viewEnd)
                {
                    fromEnd = false;
                    viewEnd++;
                } else
                {
                    fromEnd = true;
                    viewEnd++;
                }
                position++;
                text.insert(position, ch);
            }
            updateView(fromEnd);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     *    Update the view
     */
    private void updateView(boolean fromEnd)
    {
        // Without a measured width no layout is possible, so fromEnd is kept for
        // paintContent.
        if(textWidth == -1)
        {
            pendingScroll = true;
            scrollFromEnd = fromEnd;
            return;
        }
        pendingScroll = false;
        // Layout works on the masked text, so the widths match what is drawn.
        String masked = maskText(getText(), position);
        // The slice is first stretched to include the cursor and then cut to the text length.
        if(position > viewEnd)
            viewEnd = position;
        else
        if(viewEnd >= masked.length())
            viewEnd = masked.length() - 1;
        if(viewStart <= -1)
            viewStart = 0;
        int maxWidth = textWidth;
        // One pixel is kept free when the cursor is at the right edge, leaving room for the cursor
        // line.
        if(position == viewEnd)
            maxWidth--;
        int widthOfText = StyleManager.fontTextEntry.stringWidth(maskText(substringInclusive(viewStart, viewEnd), position - viewStart));
        int count = 0;
        int offset = 0;
        // With fromEnd true, this drops characters from the end until the slice fits. With fromEnd
        // false, it drops them from the start.
        if(fromEnd)
        {
            for(; widthOfText - count > maxWidth; count = StyleManager.fontTextEntry.substringWidth(masked, viewEnd + 1, offset))
            {
                viewEnd--;
                offset++;
            }

        } else
        {
            // Example: with 10-pixel characters, textWidth 50 and "abcdefgh" viewed 0..7 with the
            // cursor on index 7, maxWidth is 49 and the slice is 80 wide. Trimming stops at offset
            // 4, where 80 - 40 <= 49, so the view becomes 4..7, showing "efgh".
            for(; widthOfText - count > maxWidth; count = StyleManager.fontTextEntry.substringWidth(masked, viewStart, offset))
                offset++;

            viewStart += offset;
        }
        int extra = 0;
        // With fromEnd true this loop exits only by returning, so the growth to the right below
        // runs only when fromEnd is false.
        for(widthOfText -= count; fromEnd;)
        {
            if(viewStart <= 0 || widthOfText + StyleManager.fontTextEntry.substringWidth(masked, viewStart - 1, extra + 1) > maxWidth)
                return;
            viewStart--;
            extra++;
        }

        // The view grows to the right while the next characters still fit; the loop bound keeps
        // viewEnd + extra at or below the last index.
        for(int i = masked.length() - 2; viewEnd + extra <= i; extra++)
            if(widthOfText + StyleManager.fontTextEntry.substringWidth(masked, viewEnd + 1, extra + 1) > maxWidth)
                break;

        viewEnd += extra;
    }

    /**
     *    Delete the character at the cursor
     */
    public boolean deleteChar()
    {
        // Removes the character left of the cursor. It returns false when the cursor is already
        // before the first character.
        if(position >= 0)
        {
            // Clearing busy hides any character a masked field was showing.
            busy = false;
            text.deleteCharAt(position);
            position--;
            if(position < viewStart)
                viewStart--;
            updateView(true);
            // Emptying the field turns the commit soft key off again.
            if(isEmpty())
            {
                pendingCommit = false;
                updateSoftKeys(pendingCommit);
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     *    Set whether the field is focused or not
     */
    protected final void setActive(boolean flag)
    {
        super.setActive(flag);
    }

    /**
     *    Move the cursor by delta characters
     */
    public final boolean moveCursor(int delta)
    {
        // Valid positions run from -1 to the last index; with three characters that is -1..2.
        // Outside that range the cursor stays put and false is returned.
        int i = position + delta;
        if(i >= -1 && i < text.length())
        {
            position = i;
            // A move ends any multi-tap sequence, so the next press starts a new character.
            clearKeyCounts();
            // Reaching the left edge scrolls one step left and trims from the end; passing the
            // right edge scrolls one step right and trims from the start.
            if(position <= viewStart)
            {
                viewStart--;
                updateView(true);
            } else
            if(position > viewEnd)
            {
                viewEnd++;
                updateView(false);
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     *    Handle a multi-tap key press
     */
    protected final boolean appendDigit(int digit)
    {
        // Keys with no characters in the current key map are ignored.
        if(modes[modeIndex].getKeyLength(digit) < 1)
            return false;
        long now = System.currentTimeMillis();
        long elapsed = now - lastKeyTime;
        lastKeyTime = now;
        boolean used;
        // The same digit pressed again within the inherited multiTapTimeout interval cycles the character
        // at the cursor. On a three-letter key the count runs 0, 1, 2, 0.
        if(digit == lastDigit && modes[modeIndex].getKeyLength(digit) > 1 && elapsed < multiTapTimeout)
        {
            // editable is false after a press was refused because the field was full, so such a
            // key cannot cycle an existing character.
            if(editable)
            {
                keyPressCounts[digit] = (keyPressCounts[digit] + 1) % modes[modeIndex].getKeyLength(digit);
                char c = modes[modeIndex].charAt(digit, keyPressCounts[digit]);
                // replace the character at the cursor with the next one on this key
                if(position >= 0 && position < text.length())
                {
                    text.deleteCharAt(position);
                    text.insert(position, c);
                    // The view is widened and laid out again unless the cursor is on its right
                    // edge.
                    if(position != viewEnd)
                    {
                        viewEnd++;
                        updateView(true);
                    }
                    used = true;
                } else
                {
                    used = false;
                }
            } else
            {
                used = false;
            }
        } else
        if(text.length() < maxLength)
        {
            // A new key, or a repeat after the timeout, restarts that key's count and inserts its
            // first character.
            keyPressCounts[digit] = 0;
            char firstChar = modes[modeIndex].charAt(digit, 0);
            used = appendChar(firstChar);
        } else
        {
            // A full field refuses the press, and cycling stays blocked until appendChar succeeds
            // again.
            used = false;
            editable = false;
        }
        lastDigit = digit;
        // busy marks a new character; in a masked field it stays readable until paintContent
        // clears busy.
        if(used)
            busy = true;
        return used;
    }

    /**
     *    Commit text to the field
     */
    public final void commitText(String str, boolean cursorAtEnd)
    {
        // The text is cut to maxLength. cursorAtEnd true puts the cursor on the last character, and
        // false puts it before the first with the view starting at 0.
        resetInput();
        int i;
        // With maxLength 5, "abcdefg" is cut to "abcde".
        if(str.length() <= maxLength)
            i = str.length();
        else
            i = maxLength;
        for(int j = 0; j < i; j++)
            text.append(str.charAt(j));

        if(cursorAtEnd)
        {
            position = text.length() - 1;
            viewEnd = position;
        } else
        {
            position = -1;
            viewStart = 0;
            viewEnd = text.length() - 1;
        }
        // The commit soft key follows whether any text remains, but it is refreshed only while the
        // field is focused and input is done.
        pendingCommit = text.length() > 0;
        if(isFocused() && isInputDone())
            updateSoftKeys(pendingCommit);
        // With the cursor at the end, trimming starts from the start so the tail stays visible;
        // otherwise it starts from the end and keeps the head.
        updateView(!cursorAtEnd);
    }

    /**
     *    Get preferred height
     */
    public int getHeight()
    {
        // Two margins, the vertical padding and one line of the entry font; for example, margin 2,
        // padding 1 and 1 and a 14-pixel font give 20.
        return (StyleManager.textEntryMargin << 1) + paddingTop + paddingBottom + StyleManager.fontTextEntry.getHeight();
    }

    /**
     *    Mask text
     */
    private String maskText(String s, int i)
    {
        // An empty field gives an empty string. In wrap mode every character becomes '*' except
        // the one at index i while the field is focused and busy; for example, "abc" with i 2
        // gives "**c".
        if(isEmpty())
        {
            return "";
        } else
        {
            if(isWrapMode())
            {
                String result = "";
                int j = s.length();
                for(int k = 0; k < j; k++)
                    if(k == i && isFocused() && busy)
                        result = (new StringBuffer()).append(result).append(s.charAt(i)).toString();
                    else
                        result = (new StringBuffer()).append(result).append("*").toString();

                return result;
            }
            return s;
        }
    }

    /**
     *    Paint text field
     */
    public final void paintContent(Graphics graphics, int mode)
    {
        graphics.setFont(StyleManager.fontTextEntry);
        // Mode 2 is the blink tick scheduled below. locked acts as cursor visibility and is
        // forced false unless input is done, the field is focused and T9 is off.
        if(mode == 2)
            locked = !locked && isInputDone() && isFocused() && !canUseT9();
        // Each paint schedules another paint with mode 2 after cursorBlinkDelay, so the blink
        // keeps going while the field is being painted.
        AppController.getInstance().schedule(cursorBlinkDelay, this, 2);
        if(labelWidth == -1)
        {
            labelWidth = StyleManager.fontTextEntry.stringWidth(modes[0].getName());
            int count = modes.length;
            for(int index = 0; index < count; index++)
            {
                int nameWidth;
                if((nameWidth = StyleManager.fontTextEntry.stringWidth(modes[index].getName())) > labelWidth)
                    labelWidth = nameWidth;
            }

        }
        int left = x + paddingLeft;
        int top = y + paddingTop;
        int frameWidth = width - paddingLeft - paddingRight;
        int frameHeight = StyleManager.fontTextEntry.getHeight() + 2 * StyleManager.textEntryMargin;
        // textOffset is measured from x: the left padding plus one and a half margins.
        int textOffset = left + StyleManager.textEntryMargin + StyleManager.textEntryMargin / 2 - x;
        int innerWidth = width - 2 * textOffset;
        // The text width leaves out the mode-label column and one margin.
        textWidth = innerWidth - labelWidth - StyleManager.textEntryMargin;
        // Runs layout that was put off before the width was known; if the cursor is still outside
        // the slice, layout is done again from the other side.
        if(pendingScroll)
        {
            updateView(scrollFromEnd);
            if(position < viewStart || position > viewEnd)
                updateView(!scrollFromEnd);
        }
        int frameWeight;
        int colors[];
        if(isFocused())
        {
            frameWeight = 3;
            colors = focusColors;
        } else
        {
            frameWeight = 1;
            colors = unfocusedColors;
        }
        Painter.paintBox(graphics, left, top, frameWidth, frameHeight, Painter.FRAME | Painter.FILL, frameWeight, colors);
        if(isFocused() && isInputDone())
        {
            String modeName;
            if(canUseT9())
                modeName = "T9";
            else
                modeName = modes[modeIndex].getName();
            // The mode name is centered in the label column: with labelWidth 30 and a 20-pixel
            // name, it is drawn 5 pixels in from the column's right end.
            int labelOffset = labelWidth - StyleManager.fontTextEntry.stringWidth(modeName);
            labelOffset /= 2;
            graphics.setColor(0xc0c0c0);
            graphics.drawString(modeName, x + width - textOffset - labelOffset, top + StyleManager.textEntryMargin, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.setColor(0);
        paintBorder(graphics);
        // Clips drawing to the inside of the frame, so long text cannot spill over the border.
        graphics.clipRect(left + StyleManager.textEntryMargin, top + StyleManager.textEntryMargin, frameWidth - 2 * StyleManager.textEntryMargin, frameHeight - 2 * StyleManager.textEntryMargin);
        String visible;
        // After 1500 ms without a key press, the revealed character of a masked field is hidden
        // again.
        if((System.currentTimeMillis() - lastKeyTime > 1500L) && isFocused() && isWrapMode() && busy)
            busy = false;
        // Before input is done, a masked field shows a fixed run of asterisks whatever its length,
        // and an unmasked one shows its longest prefix that fits innerWidth.
        if(!isInputDone() && isWrapMode() && !isEmpty())
            visible = "**********";
        else
        if(!isInputDone())
        {
            int limit = innerWidth;
            String fitted = "";
            String fullText = getText();
            for(int index = 0; index < text.length(); index++)
            {
                if(StyleManager.fontTextEntry.substringWidth(fullText, 0, index + 1) + 0 > limit)
                    break;
                fitted = (new StringBuffer()).append(fitted).append(fullText.charAt(index)).toString();
            }

            visible = fitted;
        } else
        {
            visible = maskText(substringInclusive(viewStart, viewEnd), position - viewStart);
        }
        graphics.drawString(visible, x + textOffset, top + StyleManager.textEntryMargin, Graphics.TOP | Graphics.LEFT);
        // The cursor is a vertical line drawn after the character at position, and only in the
        // visible phase of the blink.
        if(isFocused() && isInputDone() && locked)
        {
            String beforeCursor = maskText(substringInclusive(viewStart, position), position - viewStart);
            int cursorX = x + textOffset + graphics.getFont().stringWidth(beforeCursor);
            int cursorY = top + StyleManager.textEntryMargin;
            int fontHeight = StyleManager.fontTextEntry.getHeight();
            graphics.drawLine(cursorX, cursorY, cursorX, cursorY + fontHeight);
        }
        paintOverlay(graphics);
    }

    /**
     *    Handle key
     */
    public boolean handleKeyRepeated(int key)
    {
        // A key other than the last one pressed is a new press (the emulator's repeated '#').
        if(key != lastKey)
        {
            Log.log("Emulator error: keyRepeated bug", 5);
            return handleKeyPressed(key);
        }
        // A repeat does something only when input is done; otherwise false is returned.
        if(isInputDone())
            if(key >= 48 && key <= 57 && !canUseT9())
            {
                // Holding a digit key in multi-tap mode replays presses, up to the key's character
                // count, until the character at the cursor is a digit. Reaching a digit returns
                // true, and running out of presses returns false.
                for(int i = 0; i < modes[modeIndex].getKeyLength(key - 48); i++)
                {
                    if(position >= 0 && text.charAt(position) >= '0' && text.charAt(position) <= '9')
                        return true;
                    // lastKeyTime is renewed before each replay, so the replay falls inside the
                    // multi-tap interval instead of counting as a new key.
                    lastKeyTime = System.currentTimeMillis();
                    handleKeyPressed(key);
                }

                return false;
            } else
            {
                return handleKeyPressed(key);
            }
        else
            return false;
    }

}
