/*
 * Builds a popup that sits directly above the command line. It has a header chosen by kind: a
 * contact row for kinds 1 and 3, or a coloured title bar for kinds 2, 4, 5 and 6. Below that is a
 * scrollable body list holding an optional icon, the wrapped body text and, for kind 6 while
 * signed in, a show-again check box. The constructor sizes the parts first, then derives top from
 * Command2.cmdlineY and places header and body below it. paint fills the strip above the header
 * before the base widget paints the content, and onClose stores the check box state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AlertPanel extends BaseWidget {
    /**
     * Holds the wrapped, selectable body text, not the header; the header is iconArea or
     * messageText.
     */
    private RichTextView titleBar;
    private TitleBar messageText;
    private ContactRow iconArea;
    private CheckBoxItem optionPanel;

    /**
     * Static, so it is read from StyleManager.screenWidth once when the class loads; header, body
     * list and root panel all span this width.
     */
    private static int panelWidth = StyleManager.screenWidth;
    private int top;
    private int height;

    public AlertPanel(int accountId, String title, String text, int type, Command2 commands) {
        this(accountId, title, text, type, null, commands);
    }

    /**
     * The header must be built before the height sum, since its getHeight is part of this.height,
     * and the body text must be set before its line height is read.
     */
    public AlertPanel(int accountId, String line1, String body, int kind, Contact2 who, Command2 commands) {
        super(accountId, commands);
        Component title = null;
        ItemList bodyList = null;

        if (kind == 1) {
            iconArea = new ContactRow(accountId, 4);
            title = iconArea;
            iconArea.bind(who, true);
        } else if (kind == 2 || kind == 4 || kind == 5 || kind == 6) {
            messageText = new TitleBar(line1);
            title = messageText;
            messageText.setPadding(StyleManager.popupMarginH, StyleManager.popupHeaderMarginV,
                    StyleManager.popupMarginH, StyleManager.popupHeaderMarginV);
            messageText.setFont(StyleManager.fontMedium);
            messageText.setTextColor(0xFFFFFF);
            messageText.setColor(StyleManager.getColor(accountId, 1));
        } else if (kind == 3) {
            iconArea = new ContactRow(accountId, 4);
            title = iconArea;
            iconArea.setContact(
                    StyleManager.loadAccountImage(accountId, "ISP_logo_02.png"),
                    " " + line1);
        }

        titleBar = new RichTextView(accountId);
        titleBar.setWrapping(true);
        titleBar.setPadding(StyleManager.popupMarginH, StyleManager.popupBodyMarginV,
                StyleManager.popupMarginH, StyleManager.popupBodyMarginV);
        titleBar.setFont(StyleManager.fontMedium);
        // Make text selectable
        titleBar.enableSelection(true);
        titleBar.setText(body);

        // The body is a whole number of text lines: with 12-pixel lines and popupLinesMessage of
        // 3, kinds 1 and 3 get 36 pixels. This local height shadows the field, which is set only
        // after any icon height has been added.
        int lineHeight = titleBar.getLineHeight();
        int height = 0;

        if (kind == 1 || kind == 3) {
            height = lineHeight * StyleManager.popupLinesMessage;
            bodyList = new ItemList(new BackgroundPainter(accountId, 7));
            titleBar.setTextColor(0);
        } else if (kind == 2 || kind == 4 || kind == 5 || kind == 6) {
            height = lineHeight * StyleManager.popupLinesNotification;
            bodyList = new ItemList(new BackgroundPainter(accountId, 6));
            titleBar.setTextColor(StyleManager.getColor(accountId, 1));
        }

        IconItem icon = null;
        // The icon needs the enableAlertIcon setting (default true), one of kinds 2, 4, 5 or 6,
        // and platformType 1; its height joins the body height so the text keeps its full line
        // count.
        if (Settings.getInstance().getBoolean(accountId, "enableAlertIcon", true) &&
                (kind == 2 || kind == 4 || kind == 5 || kind == 6) &&
                StyleManager.platformType == 1) {
            if (kind == 4) {
                icon = new IconItem(StyleManager.loadImage("error.png"));
            } else if (kind == 2) {
                icon = new IconItem(StyleManager.loadImage("info.png"));
            } else if (kind == 5 || kind == 6) {
                icon = new IconItem(StyleManager.loadImage("confirmation.png"));
            }
            icon.setEnabled(true);
            icon.setWidth(panelWidth);
            icon.setPadding(0, StyleManager.popupBodyMarginV, 0, 0);
            height += icon.getHeight();
        }

        // Compute area
        this.height = StyleManager.popupStripHeight + title.getHeight() +
                (StyleManager.popupBodyMarginV << 1) + height;
        // Total height = top strip + header + two body margins + body. For example, 4 + 20 + 6 +
        // 36 = 66, so the popup starts 66 pixels above Command2.cmdlineY.
        this.top = Command2.cmdlineY - this.height;

        // Resize header title
        title.setWidth(panelWidth);
        title.setPosition(0, top + StyleManager.popupStripHeight);

        // Resize text
        bodyList.setBounds(0, top + StyleManager.popupStripHeight + title.getHeight(),
                panelWidth, (StyleManager.popupBodyMarginV << 1) + height);
        // One scroll step moves the body by exactly one text line.
        bodyList.setScrollStep(lineHeight);

        // The show-again check box exists only for kind 6 while connected. Otherwise it stays null
        // and onClose skips saving.
        if (kind == 6 && AppContext.getInstance().isSignedIn()) {
            optionPanel = new CheckBoxItem(accountId, false,
                    Strings.getString(accountId, Strings.showAgainLabel));
            optionPanel.setPadding(StyleManager.popupMarginH, 0, StyleManager.popupMarginH, 0);
            optionPanel.setLabelColor(StyleManager.getColor(accountId, 1));
        }

        bodyList.setItems(new Component[]{icon, titleBar, optionPanel});

        if (kind == 2 || kind == 4 || kind == 5 || kind == 6) {
            // Only kinds 2, 4, 5 and 6 get a scroller painter; kinds 1 and 3 set none here.
            bodyList.setScroller(new BackgroundPainter(accountId, 8));
        }

        // Set up the root panel
        content = new Component();
        content.setBounds(0, top, panelWidth, this.height);
        content.setItems(new Component[]{title, bodyList});
        setFocus(bodyList);
        content.layout();
    }


    public void paint(Graphics g) {
        // Fill the strip above the header
        g.setColor(0);
        // The strip covers the popupStripHeight pixels that the height sum reserves above the
        // header, painted in colour 0.
        g.fillRect(0, top, panelWidth, StyleManager.popupStripHeight);
        super.paint(g);
    }

    /**
     * Returns the total computed in the constructor: strip, header, both body margins and body.
     */
    public int getHeight() {
        return height;
    }

    public int getRowSize() {
        return 1;
    }

    public boolean keepsFocus() {
        return true;
    }

    /**
     * The base close runs first, then the check box result is written back.
     */
    public void onClose() {
        super.onClose();

        // Save the settings
        if (optionPanel != null) {
            // Saved when the panel closes. A checked box means "do not show again".
            AppContext.getInstance().setShowAgain(!optionPanel.isChecked());
        }
    }
}
