package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a conversation: a message, with the sender's name and the time above its text
 * (emoticons and links drawn by RichTextView), or a status line (code -1 an information such as a
 * deleted message, -2 an error). While a message row has the focus, up and down first move among
 * the links of its text; the focus arrives on its first link from above, on its last from below.
 */
public final class MessageItem extends Component implements KeyHandler {
    /** The name and time line; null for a status line. */
    private TextBlock header;
    private final RichTextView body;
    /** The message text; null for a status line. */
    private final String text;

    /** The height of one line of message text. */
    public static int getDefaultLineHeight() {
        return StyleManager.defaultFont.getHeight();
    }

    /**
     * A message of the contact, or an own one (own true); style picks the name's font from
     * StyleManager.fontArray.
     */
    public MessageItem(int id, String name, boolean own, long time, String text, int style) {
        header = new TextBlock();
        header.setFont(StyleManager.fontArray[style]);
        header.setTextColor(own ? 0x606060 : StyleManager.getColor(id, 1));
        // "dd/MM/yyyy HH:mm": the time of day comes before the name
        header.setText(StringUtil.formatTime(time, 0).substring(11) + " " + name);
        body = new RichTextView(id);
        body.setFont(StyleManager.defaultFont);
        body.enableNavigation(true);
        this.text = text;
        init(text, 0);
    }

    /** A status line: code -1 an information, -2 an error. */
    public MessageItem(int id, String text, int code) {
        body = new RichTextView(id);
        body.setFont(StyleManager.fontMediumItalic);
        this.text = null;
        init(text, code == -2 ? StyleManager.notificationColor : 0x808080);
    }

    private void init(String message, int color) {
        body.setTextColor(color);
        body.setWrapping(true);
        body.setText(message);
        setPadding(2, 2, 2, 2);
        setItems(new Component[] {header, body});
        acceptsFocus = true;
    }

    public String getText() {
        return text;
    }

    /** The link chosen in the message text, or the whole text when none is chosen. */
    public String getSelectedText() {
        String link = body.getSelectedText();
        return link != null ? link : text;
    }

    public boolean handleKeyPressed(int keyCode) {
        return body.handleKey(keyCode);
    }

    public boolean handleKeyRepeated(int keyCode) {
        return body.handleKey(keyCode);
    }

    protected void setFocused(boolean focused) {
        super.setFocused(focused);
        body.setFocused(focused);
    }

    public boolean focusFromAbove() {
        body.selectFirst();
        return super.focusFromAbove();
    }

    public boolean focusFromBelow() {
        body.selectLast();
        // Component.focusFromBelow would come back through focusFromAbove and select the first.
        return super.focusFromAbove();
    }

    public void layout() {
        for (int i = 0; i < items.length; i++) {
            items[i].setWidth(innerWidth);
        }
        super.layout();
        int top = paddingTop;
        for (int i = 0; i < items.length; i++) {
            top += items[i].getHeight();
        }
        setHeight(top + paddingBottom);
    }

    public void paint(Graphics g) {
        if (focused) {
            g.setColor(StyleManager.barColor);
            g.fillRect(x, y, width, height);
        }
        int top = y + paddingTop;
        for (int i = 0; i < items.length; i++) {
            items[i].setPosition(x + paddingLeft, top);
            items[i].paint(g);
            top += items[i].getHeight();
        }
    }
}
