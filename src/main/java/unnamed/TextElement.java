package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One run of laid-out text: the characters start..end-1 of the whole text on one line, drawn as
 * one type: 1 text, 2 emoticon, 3 web link, 4 e-mail address or phone number, 6 link to a
 * picture. Links of one kind next to each other share a link index (setIndex).
 */
public final class TextElement {
    /** The longest emoticon text looked for. */
    private static final int MAX_EMOTICON = 8;

    private final int line;
    private final int start;
    private final int end;
    private final int type;
    private final int width;
    private final int height;
    private int index = -1;

    private TextElement(int line, int start, int end, int type, int width, int height) {
        this.line = line;
        this.start = start;
        this.end = end;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public int getLine() {
        return line;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Splits the text into lines no wider than width, each a row of runs. Emoticons of the
     * account (account < 0: none) become type 2 runs; with parseLinks, web links, e-mail
     * addresses and phone numbers become link runs, otherwise they stay text. Lines break at
     * '\n' and between words; a word wider than a line is cut.
     */
    public static TextElement[][] layoutLines(int account, String text, Font font, int width,
            boolean parseLinks) {
        if (text == null) {
            return new TextElement[0][];
        }
        EmoticonSet emoticons = account >= 0 ? EmoticonSet.getInstance(account) : null;
        Vector lines = new Vector();
        Vector line = new Vector();
        int lineWidth = 0;
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line);
                line = new Vector();
                lineWidth = 0;
                i++;
                continue;
            }
            int type = 1;
            int end = i + 1;
            Image image = null;
            int emoticonEnd = emoticons == null ? -1 : findEmoticon(emoticons, text, i);
            int[] link = parseLinks && (i == 0 || text.charAt(i - 1) <= ' ') ? findLink(account, text, i) : null;
            if (link != null) {
                type = link[0];
                end = link[1];
                if (type == 6) {
                    image = EmoticonSet.getPicImage(false);
                }
            } else if (emoticonEnd > i) {
                type = 2;
                end = emoticonEnd;
                image = emoticons.getEmoticonImage(text, i, end);
            } else if (c == ' ') {
                while (end < length && text.charAt(end) == ' ') {
                    end++;
                }
            } else {
                // A word: up to the next blank, line end or emoticon.
                while (end < length && text.charAt(end) > ' '
                        && (emoticons == null || findEmoticon(emoticons, text, end) < 0)) {
                    end++;
                }
            }
            int runWidth = image != null ? image.getWidth() : font.substringWidth(text, i, end - i);
            if (lineWidth + runWidth > width && !line.isEmpty() && c != ' ') {
                lines.addElement(line);
                line = new Vector();
                lineWidth = 0;
            }
            if (image == null && runWidth > width && end - i > 1) {
                // Cut what does not fit on an empty line.
                int fit = i + 1;
                while (fit < end && font.substringWidth(text, i, fit + 1 - i) <= width - lineWidth) {
                    fit++;
                }
                end = fit;
                runWidth = font.substringWidth(text, i, end - i);
            }
            int runHeight = image != null ? image.getHeight() : font.getHeight();
            TextElement last = line.isEmpty() ? null : (TextElement) line.lastElement();
            if (type == 1 && last != null && last.type == 1 && last.end == i) {
                // Neighbouring text runs on a line are drawn as one.
                line.setElementAt(new TextElement(last.line, last.start, end, 1, last.width + runWidth,
                        runHeight), line.size() - 1);
            } else {
                line.addElement(new TextElement(lines.size(), i, end, type, runWidth, runHeight));
            }
            lineWidth += runWidth;
            i = end;
        }
        lines.addElement(line);
        TextElement[][] result = new TextElement[lines.size()][];
        for (int n = 0; n < result.length; n++) {
            Vector row = (Vector) lines.elementAt(n);
            result[n] = new TextElement[row.size()];
            row.copyInto(result[n]);
        }
        return result;
    }

    /** The end of the longest emoticon text at start, or -1. */
    private static int findEmoticon(EmoticonSet emoticons, String text, int start) {
        for (int end = Math.min(text.length(), start + MAX_EMOTICON); end > start; end--) {
            if (emoticons.isEmoticon(text, start, end)) {
                return end;
            }
        }
        return -1;
    }

    /** {type, end} of a link starting at start, or null. */
    private static int[] findLink(int account, String text, int start) {
        int end = start;
        while (end < text.length() && text.charAt(end) > ' ') {
            end++;
        }
        String word = text.substring(start, end);
        if (StringUtil.isLink(account, word)) {
            String lower = word.toLowerCase();
            boolean picture = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                    || lower.endsWith(".gif");
            return new int[] {picture ? 6 : 3, end};
        }
        if (StringUtil.indexOfEmail(text, start, end) == start) {
            return new int[] {4, end};
        }
        char first = text.charAt(start);
        int[] phone = first == '+' || first == '(' || Character.isDigit(first)
                ? StringUtil.findPhoneNumber(text, start, text.length()) : new int[] {-1};
        if (phone[0] == start) {
            return new int[] {4, phone[1]};
        }
        return null;
    }

    /** The height of the tallest run. */
    public static int maxLineHeight(TextElement[][] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].length; j++) {
                max = Math.max(max, lines[i][j].height);
            }
        }
        return max;
    }
}
