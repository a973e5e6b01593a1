/*
 * Multi-line text editor on TextEditorBase for a phone keypad. Key presses come in through
 * appendDigit, which does multi-tap cycling through the current KeyMap mode, or through
 * appendChar. After each edit, wrapText splits the text into lines stored as start index and
 * length in lineStarts and lineLengths. updateVisibleLines slides a two-line window, firstLine to
 * lastLine, so that it follows the cursor position. paintContent draws that window, the mode
 * label, the composition text and the blinking cursor, and it stores the cursor's x and line,
 * which handleArrow reads on the next key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextField extends TextEditorBase
{
    /**
     * Key index of the last press seen by appendDigit; -1 after a reset, so the first press is
     * never taken as a repeat.
     */
    private int lastDigit;

    /**
     * Entry n is the start index of wrapped line n and the same entry of lineLengths its char
     * count; entries from lineCount on stay zero, and the scroll and paint code treat a zero there
     * as the end.
     */
    private short[] lineStarts;
    private short[] lineLengths;
    private int lineHeight;
    private static Font font = StyleManager.fontMedium;

    /**
     * Y offset of the T9 label: two pixels, one font height and two more, which puts it one row
     * below the mode label.
     */
    private static int labelY = 2 + font.getHeight() + 2;

    private int leftPadding;
    private int maxLabelWidth;
    private int textAreaWidth;
    private int lineCount;
    private int spare = 0;
    /**
     * The window always spans two lines, since updateVisibleLines moves firstLine and lastLine by
     * the same step.
     */
    private int firstLine;
    private int lastLine;
    private int wrapIndex;
    private int pendingFlag = 0;
    /**
     * Written by paintContent while drawing, so handleArrow works from the cursor as last painted.
     */
    private int cursorX;
    private int cursorLine;
    /**
     * Index 0 is text and top bar, 1 the background, 2 the mode labels.
     */
    private int[] colors;
    private String compositeBuffer;
    /**
     * Count of compositeBuffer chars already taken; paint underlines these and highlights the
     * rest.
     */
    private int compositePosition;

    public WrappedTextField(int screenId, KeyMap[] keyMaps, int capacity, int constraints, int textFlags)
    {
        super(constraints, textFlags, keyMaps);
        super.screenId = screenId;
        super.maxLength = capacity;
        super.modeIndex = 0;
        lineHeight = font.getHeight();
        setFocusable(true);
        colors = new int[]{0, 0x00FFFFFF, 0x00E90000, 0x007C7D80};
        maxLabelWidth = -1;
        // maxLabelWidth becomes the widest mode name, so the right-hand label column has the same
        // width whatever mode is shown.
        int modeCount = super.modes.length;
        for (int i = 0; i < modeCount; i++)
        {
            int labelWidth;
            if ((labelWidth = font.stringWidth(super.modes[i].getName())) > maxLabelWidth)
                maxLabelWidth = labelWidth;
        }
        leftPadding = 4;
        resetInput();
    }

    public WrappedTextField(int screenId, int capacity, int constraints, int textFlags)
    {
        this(screenId, new KeyMap[]{KeyMap.LOWER_CASE, KeyMap.UPPER_CASE, KeyMap.NUMERIC}, capacity, constraints, textFlags);
    }

    protected final void resetInput()
    {
        super.resetInput();
        super.text = new StringBuffer(super.maxLength);
        super.position = 0;
        lineStarts = new short[super.maxLength];
        lineLengths = new short[super.maxLength];
        lastDigit = -1;
        firstLine = 0;
        // lastLine is 1, a window of two lines starting at the top.
        lastLine = firstLine + 2 - 1;
        wrapIndex = 0;
        new Vector();
        compositeBuffer = "";
        compositePosition = 0;
        super.busy = true;
        super.active = true;
        super.predictiveAllowed = false;
    }

    /** Wraps the text for the width the parent gave. */
    public final void layout()
    {
        wrapText();
        super.layout();
    }

    public final int getLineCount()
    {
        return lineCount;
    }

    public final int getContentHeight()
    {
        // Two pixels of top bar, then two rows of one font height plus 2 each; a 16-pixel font
        // gives 2 + 2 * 18 = 38.
        return 2 + 2 * (font.getHeight() + 2);
    }

    public final void setWidth(int width)
    {
        super.setWidth(width);
        // Leaves room for the 4-pixel left padding, the label column and 2 more; width 176 with a
        // 20-pixel label gives 150.
        textAreaWidth = this.width - (4 + maxLabelWidth) - 2;
    }

    protected final boolean appendDigit(int index)
    {
        int mode = super.modeIndex;
        // Predictive input always uses mode 0's key map.
        if (isPredictive())
            mode = 0;
        // A key with no characters in this mode is refused before the press time is recorded.
        if (super.modes[mode].getKeyLength(index) < 1)
            return false;
        long currentTime;
        long elapsed = (currentTime = System.currentTimeMillis()) - super.lastKeyTime;
        super.lastKeyTime = currentTime;
        boolean used;
        // A repeated press of the same key within the timeout cycles the last character
        if (index == lastDigit && super.modes[mode].getKeyLength(index) > 1 && elapsed < TextEditorBase.multiTapTimeout)
        {
            if (super.editable)
            {
                // Cycles modulo the key's length: a three-char key goes 0, 1, 2, 0 on repeated
                // presses, starting from the 0 set by the first press.
                super.keyPressCounts[index] = (super.keyPressCounts[index] + 1) % super.modes[mode].getKeyLength(index);
                char ch = super.modes[mode].charAt(index, super.keyPressCounts[index]);
                boolean replaced;
                // The char before the cursor is the one the first press inserted; with the cursor
                // at 0 there is none, and the press counts as unused.
                if (super.position > 0 && super.position <= super.text.length())
                {
                    super.text.setCharAt(super.position - 1, ch);
                    replaced = true;
                }
                else
                    replaced = false;
                used = replaced;
            }
            else
                used = false;
        }
        else if (super.text.length() < super.maxLength)
        {
            super.keyPressCounts[index] = 0;
            used = appendChar(super.modes[mode].charAt(index, 0));
        }
        else
        {
            used = false;
            // A full field clears editable, so repeat presses stop cycling until appendChar sets
            // it again after room is freed.
            super.editable = false;
        }
        // Recorded even for an unused press, so the next press of the same key is still compared
        // with it.
        lastDigit = index;
        if (used)
            wrapText();
        return used;
    }

    protected final boolean moveCursor(int direction)
    {
        boolean moved = false;
        int newPosition;
        // The cursor may sit after the last char (position == length) but never beyond it.
        if ((newPosition = super.position + direction) >= 0 && newPosition <= super.text.length())
        {
            super.position = newPosition;
            updateVisibleLines();
            moved = true;
        }
        return moved;
    }

    protected final boolean handleArrow(boolean up)
    {
        // up moves up a line and fails on the top line; down fails on the last line.
        if (up && cursorLine == 0 || !up && cursorLine == lineCount - 1)
            return false;

        int targetLine;
        if (up)
            targetLine = cursorLine - 1;
        else
            targetLine = cursorLine + 1;
        // k can reach lastColumn + 1, the line's length, which is the position after the line's
        // last char.
        int lastColumn = lineLengths[targetLine] - 1;
        int currentWidth = leftPadding;
        String textString = super.text.toString();
        int k;
        // Find the position on the target line closest to the current cursor x
        for (k = 0; k <= lastColumn && currentWidth + font.substringWidth(textString, lineStarts[targetLine], k) < cursorX; k++)
            ;
        // k counts the chars whose width plus leftPadding stays below cursorX; with 8-pixel chars
        // and cursorX 30 the sums 4, 12, 20 and 28 pass and 36 stops, so k is 4.
        super.position = lineStarts[targetLine] + k;
        updateVisibleLines();
        return true;
    }

    private void updateVisibleLines()
    {
        // With fewer than two lines and the window still at the top, there is nothing to scroll.
        if (lineCount < 2 && lastLine < 2)
            return;
        // Scrolls up while the cursor is before the first visible line, or at its start when that
        // start is also the end of the text.
        for (; super.position < lineStarts[firstLine] || super.position == lineStarts[firstLine] && super.position == super.text.length(); lastLine--)
            firstLine--;

        // Scrolls down while the cursor is past the end of lastLine and the following line has a
        // non-zero length.
        for (; super.position > lineStarts[lastLine] + lineLengths[lastLine] && lineLengths[lastLine + 1] != 0; lastLine++)
            firstLine++;
    }

    protected final boolean appendChar(char c)
    {
        if (super.text.length() < super.maxLength)
        {
            super.editable = true;
            // Only an insert at position 0 flips pendingCommit and the soft keys; later inserts
            // leave them as they are.
            if (super.position == 0)
            {
                super.pendingCommit = true;
                updateSoftKeys(super.pendingCommit);
            }
            // Incrementing first and inserting at position - 1 puts the char at the old cursor and
            // leaves the cursor after it.
            super.position++;
            super.text.insert(super.position - 1, c);
            return true;
        }
        return false;
    }

    public final void wrapText()
    {
        // Padding, inner width and height are reset on every wrap, so a setWidth call takes effect
        // at the next wrap.
        setPadding(leftPadding, 2, 2, 2);
        innerWidth = textAreaWidth;
        height = getContentHeight();
        lineCount = 0;
        int length = super.text.length();
        // Fresh arrays on every wrap drop lines left over from longer text; the zero entries after
        // lineCount mark the end, which the cursor scroll and paint rely on.
        lineStarts = new short[super.maxLength];
        lineLengths = new short[super.maxLength];
        // -2 means "not seen yet"; it never equals i - 1 for any i >= 0, so the hyphen test
        // below cannot match falsely at i = 0.
        int breakPosition = -2;
        int wordStart = -2;
        int hyphenPosition = -2;
        int contentEnd = -2;
        // 0 means no break candidate on this line yet, 2 that the last candidate is a space, 3
        // that it is a word start.
        byte wrapMode = 0;
        boolean atLineStart = true;
        int lineStart = 0;
        int lineLength = 0;
        char ch = 0;
        // Split the text into lines that fit the inner width, breaking at spaces, word starts or hyphens
        for (int i = 0; i < length; i++)
        {
            char prevChar = ch;
            ch = super.text.charAt(i);
            char nextChar = i + 1 < length ? super.text.charAt(i + 1) : '\0';
            if (ch == '\r' || ch == '\n')
            {
                // The second char of a CR pair is skipped without adding another line.
                if (prevChar == '\r')
                {
                    lineStart = i + 1;
                    continue;
                }
                // When the previous width break ended just before this newline, that line is
                // already added, so no empty line is added here.
                if (contentEnd != i - 1)
                    addLine(lineStart, lineLength);
                lineStart = i + 1;
                lineLength = 0;
                wrapMode = 0;
                atLineStart = true;
                continue;
            }
            // Only the first space of a run, or a space opening the line, becomes the break point.
            if (ch == ' ' && (prevChar != ' ' || lineStart == i))
            {
                breakPosition = i;
                wrapMode = 2;
            }
            else if (ch != ' ' && (prevChar == ' ' || lineStart == i || hyphenPosition == i - 1))
            {
                wordStart = i;
                wrapMode = 3;
            }
            else if (wordStart != i && ch == '-' && prevChar != '-' && nextChar != '\0' && nextChar != ' ' && nextChar != '\r' && nextChar != '\n')
                hyphenPosition = i;
            // The width includes the current char: lineLength + 1 chars from lineStart.
            if (font.substringWidth(super.text.toString(), lineStart, lineLength + 1) >= innerWidth)
            {
                if (wrapMode == 2)
                {
                    // Later spaces are consumed, so the next line starts at the first non-space.
                    for (; breakPosition + 1 < length && super.text.charAt(breakPosition + 1) == ' '; breakPosition++)
                        ;
                    if (atLineStart || wordStart >= lineStart)
                        addLine(lineStart, breakPosition - lineStart);
                    contentEnd = breakPosition;
                    lineStart = breakPosition + 1;
                    // i is set one before the new line start, so the loop's i++ rescans from
                    // there.
                    i = lineStart - 1;
                }
                else if (wrapMode == 3 && hyphenPosition >= lineStart && hyphenPosition < wordStart)
                {
                    // Breaks after the hyphen: with "well-known" the hyphen at 4 makes 5 a word
                    // start, so the lines read "well-" and "known".
                    addLine(lineStart, wordStart - lineStart);
                    lineStart = wordStart;
                    i = wordStart - 1;
                }
                else if (wrapMode == 3 && breakPosition >= lineStart)
                {
                    // The whole word that began after a space on this line moves to the next line.
                    addLine(lineStart, wordStart - lineStart);
                    lineStart = wordStart;
                    i = wordStart - 1;
                }
                else
                {
                    // A break inside a word takes at least one char, so the loop moves on even
                    // when one char is wider than innerWidth.
                    int segmentLength = lineLength + (lineLength == 0 ? 1 : 0);
                    addLine(lineStart, segmentLength);
                    contentEnd = lineStart + segmentLength;
                    lineStart = contentEnd;
                    contentEnd--;
                    // The loop's i++ resumes at the new lineStart; the other breaks above use the
                    // same -1 trick.
                    i = contentEnd;
                }
                // ch is reloaded from i, so the next pass sees the real char before the new line
                // start as prevChar.
                ch = super.text.charAt(i);
                lineLength = 0;
                wrapMode = 0;
                atLineStart = false;
            }
            else
                lineLength++;
        }

        // The text after the last break becomes the final line.
        if (lineLength != 0)
            addLine(lineStart, lineLength);
        updateVisibleLines();
    }

    public final void paintContent(Graphics g, int mode)
    {
        g.setFont(font);
        g.setColor(colors[1]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[0]);
        g.fillRect(x, y, width, 2);
        if (isFocused())
        {
            if (canUseT9())
                g.setColor(colors[3]);
            else
                g.setColor(colors[2]);
            // Labels are right-aligned two pixels in from the right edge.
            int labelX = x + width - 2;
            if (!canUseT9())
            {
                String label = super.modes[super.modeIndex].getName().substring(0, 2);
                int stringWidth = font.stringWidth(label);
                // The label is centred in a maxLabelWidth column at the
                // right edge. Mode names need at least 2 characters.
                g.drawString(label, labelX + -((maxLabelWidth - stringWidth) / 2), y + 2 + 2, Graphics.TOP | Graphics.RIGHT);
            }
            else
            {
                g.setColor(colors[2]);
                String label = KeyMap.PHONE_TEXT_BOX.getName();
                int stringWidth = font.stringWidth(label);
                // The T9 label sits labelY down, a row below where the mode label goes.
                g.drawString(label, labelX + -((maxLabelWidth - stringWidth) / 2), y + labelY, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Mode 2 toggles locked, which decides whether paint draws the cursor bar;
        // the schedule below repeats it with the same code.
        if (mode == 2)
            super.locked = !super.locked;
        if (isInputDone() && isFocused())
            AppController.getInstance().schedule(TextEditorBase.cursorBlinkDelay, this, 2);
        if (super.text != null)
        {
            String content = super.text.toString();
            int lineX = x + paddingLeft;
            int textTop = y + paddingTop + 2;
            saveClip(g);
            // Drawing is clipped to the inner text area, so lines do not run into the label
            // column.
            g.clipRect(lineX, textTop, innerWidth, height);
            // top starts one line above scrollTop so a partly visible line is still drawn.
            int top = scrollTop - lineHeight;
            // Lines whose top lies outside scrollTop - lineHeight to scrollTop + viewportHeight
            // are skipped but still advance lineY.
            int bottom = scrollTop + viewportHeight;
            g.setColor(colors[0]);
            g.setFont(font);
            int lineY = textTop;
            int cursorY = textTop;
            boolean cursorFound = false;
            boolean cursorAtLineEnd = false;
            for (int line = firstLine; line <= lastLine; line++)
            {
                if (lineY >= top && lineY <= bottom)
                {
                    short start = lineStarts[line];
                    short count = lineLengths[line];
                    g.drawSubstring(content, start, count, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                    if (isFocused() && !cursorFound
                            && (start <= super.position && super.position <= start + count || lineStarts[line + 1] == 0))
                    {
                        // The cursor goes on the first line whose range holds position; a position
                        // at a boundary lands at the end of the earlier line.
                        int offset = super.position - start;
                        cursorX = font.stringWidth(content.substring(start, start + offset)) + lineX;
                        cursorY = lineY;
                        cursorLine = line;
                        cursorFound = true;
                        if (super.position == start + count)
                            cursorAtLineEnd = true;
                    }
                }
                lineY += lineHeight;
            }
            if (compositePosition > compositeBuffer.length())
                compositePosition = compositeBuffer.length();
            int compY = cursorY;
            int underlineX = cursorX;
            int compX = cursorX + font.substringWidth(compositeBuffer, 0, compositePosition);
            // At a line end the composition text starts on the next row at the left edge.
            if (cursorAtLineEnd)
            {
                compX = lineX + font.substringWidth(compositeBuffer, 0, compositePosition);
                compY += lineHeight;
                underlineX = lineX;
            }
            // Remaining part of the composition text is drawn highlighted after the cursor
            if (compositePosition > 0 && compositePosition < compositeBuffer.length())
            {
                // The uncommitted part of the composition gets this fill behind it.
                g.setColor(11842740);
                String remaining = compositeBuffer.substring(compositePosition, compositeBuffer.length());
                g.fillRect(compX, compY, font.stringWidth(remaining), font.getHeight());
                g.setColor(colors[0]);
                g.drawString(remaining, compX, compY, Graphics.TOP | Graphics.LEFT);
            }
            if (compositePosition > 0)
            {
                // The underline sits one pixel below the text and spans the taken part of the
                // composition.
                int underlineEnd = underlineX + font.stringWidth(compositeBuffer.substring(0, compositePosition));
                g.drawLine(underlineX, compY + 1 + font.getHeight(), underlineEnd, compY + 1 + font.getHeight());
            }
            // The bar shows only in the blink phase where locked is true.
            if (cursorFound && super.locked)
                g.drawLine(cursorX, cursorY, cursorX, cursorY + font.getHeight());
            restoreClip(g);
        }
    }

    private void addLine(int startIndex, int width)
    {
        // When the arrays are full, maxLength doubles and both arrays are copied into the larger
        // size.
        if (lineCount + 1 > super.maxLength)
        {
            super.maxLength <<= 1;
            short[] biggerStarts = new short[super.maxLength];
            System.arraycopy(lineStarts, 0, biggerStarts, 0, lineStarts.length);
            lineStarts = biggerStarts;
            short[] biggerLengths = new short[super.maxLength];
            System.arraycopy(lineLengths, 0, biggerLengths, 0, lineLengths.length);
            lineLengths = biggerLengths;
        }
        lineStarts[lineCount] = (short) startIndex;
        lineLengths[lineCount] = (short) width;
        lineCount++;
    }

    public final void commitText(String s, boolean cursorAtEnd)
    {
        // Replaces the whole text; the cursor stays at 0 unless cursorAtEnd moves it to the end.
        resetInput();
        super.text.append(s);
        wrapText();
        if (cursorAtEnd)
        {
            super.position = super.text.length();
            updateVisibleLines();
        }
        // pendingCommit is true exactly when the new text is non-empty.
        super.pendingCommit = super.text.length() > 0;
        if (isFocused() && isInputDone())
            updateSoftKeys(super.pendingCommit);
    }

    public final boolean deleteChar()
    {
        if (super.position > 0)
        {
            // Removes the char before the cursor, steps back and rewraps; emptying the field also
            // clears pendingCommit.
            super.text.deleteCharAt(super.position - 1);
            moveCursor(-1);
            wrapText();
            if (isEmpty())
            {
                super.pendingCommit = false;
                updateSoftKeys(super.pendingCommit);
            }
            return true;
        }
        return false;
    }

    public final String getText()
    {
        // substringInclusive takes inclusive bounds, hence length - 1; empty text returns "" first.
        return substringInclusive(0, super.text.length() - 1);
    }

    protected final String substringInclusive(int startInput, int endInput)
    {
        if (super.text.length() == 0)
            return "";
        // An empty text has already returned "" above, so getText's end of -1 never reaches this
        // check.
        if (startInput >= 0 && endInput <= super.text.length())
        {
            // Bounds are inclusive: (0, 4) copies 5 chars.
            int length = endInput - startInput + 1;
            char[] chars = new char[length];
            for (int i = startInput; i <= endInput; i++)
                chars[i - startInput] = super.text.charAt(i);

            return new StringBuffer().append("").append(new String(chars)).toString();
        }
        throw new IllegalArgumentException(new StringBuffer().append("Illegal arguments. Debug:\nstartIndex = ").append(startInput).append("\nendIndex = ").append(endInput).append("\nbuffer.size() = ").append(super.text.length()).toString());
    }

    public final boolean handleKeyPressed(int keyCode)
    {
        return super.handleKeyPressed(keyCode);
    }

    public final boolean handleKeyRepeated(int keyCode)
    {
        // A repeat of a key other than the last one pressed is a new press (the emulator repeats a
        // shifted key such as '#' instead of pressing it again).
        if (keyCode != super.lastKey)
        {
            Log.log("Emulator error: keyRepeated bug", 5);
            return handleKeyPressed(keyCode);
        }
        if (isInputDone())
        {
            // A digit key pressed while multi-tapping cycles through the key's characters until a
            // digit is before the cursor, so a held key yields its digit. A cursor at 0 has no
            // character before it, as when a full field refused the press.
            if (keyCode >= 48 && keyCode <= 57 && !canUseT9())
            {
                // keyCode - 48 maps the keys '0' to '9' to key indexes 0 to 9.
                for (int i = 0; i < super.modes[super.modeIndex].getKeyLength(keyCode - 48); i++)
                {
                    if (super.position > 0 && super.text.charAt(super.position - 1) >= '0' && super.text.charAt(super.position - 1) <= '9')
                        return true;
                    // Refreshing lastKeyTime keeps the time measured in appendDigit near zero, so
                    // the press is taken as a repeat and cycles.
                    super.lastKeyTime = System.currentTimeMillis();
                    handleKeyPressed(keyCode);
                }

                // A full cycle without reaching a digit reports the repeat as unhandled.
                return false;
            }
            return handleKeyPressed(keyCode);
        }
        return false;
    }
}
