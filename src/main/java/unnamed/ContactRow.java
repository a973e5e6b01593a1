package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A contact shown as a header: status icon, name and status text. Mode 3 is the own contact at
 * the top of the contact list; it shows the account's unread count and, with the setting
 * "DisplayUserCarousel", opens a carousel of the contact's actions under it. Mode 4 is the header
 * of a conversation or a pop-up.
 */
public final class ContactRow extends Component {
    private final int id;
    private Image icon;
    private final TextBlock name = new TextBlock();
    private final TextBlock status = new TextBlock();
    /** The contact's actions; null unless mode 3 with "DisplayUserCarousel". */
    private ContactItemModel actions;
    private ListContainer carousel;
    private boolean carouselOpen;
    /** The unread messages of the account, shown by mode 3; -1 for mode 4. */
    private int unread = -1;

    public ContactRow(int id, int mode) {
        this.id = id;
        name.setFont(StyleManager.fontMediumBold);
        status.setFont(StyleManager.fontSmall);
        status.setTextColor(0x606060);
        if (mode == 3) {
            unread = 0;
            if (Settings.getInstance().getBoolean("DisplayUserCarousel", false)) {
                actions = new ContactItemModel(id);
                carousel = new ListContainer(actions);
                acceptsFocus = true;
            }
        }
        setPadding(2, 2, 2, 2);
        setItems(new Component[] {name, status});
    }

    /** Shows the contact; withStatus adds its status text (its status name when it has none). */
    public void bind(Contact2 contact, boolean withStatus) {
        if (contact == null) {
            return;
        }
        icon = StyleManager.loadAccountImage(id, Settings.getInstance().getStatusIconName(id, contact.getStatus(), true));
        name.setText(StringUtil.hasText(contact.getDisplayName()) ? contact.getDisplayName() : contact.getId());
        String text = "";
        if (withStatus) {
            text = StringUtil.hasText(contact.getStatusText()) ? contact.getStatusText()
                    : Strings.getStatusText(id, contact.getStatus(), false);
        }
        status.setText(text);
        if (actions != null) {
            actions.setContact(contact);
        }
        refreshUnread();
    }

    /** Shows an image and a text instead of a contact. */
    public void setContact(Image image, String text) {
        icon = image;
        name.setText(text);
        status.setText("");
        requestLayout();
    }

    /** Reads the account's unread count again (mode 3). */
    public void refreshUnread() {
        if (unread >= 0) {
            unread = ChatManager.getUnreadCount(id);
        }
        requestLayout();
    }

    public boolean isCarouselOpen() {
        return carouselOpen;
    }

    public void setCarouselOpen(boolean open) {
        carouselOpen = open && carousel != null;
        setItems(carouselOpen ? new Component[] {name, status, carousel} : new Component[] {name, status});
    }

    /** Whether fire goes to an action of the open carousel. */
    public boolean hasSelection() {
        return carouselOpen && focused;
    }

    /** Runs the selected action of the carousel. */
    public boolean openSelection() {
        return carousel.activate();
    }

    /** Fire opens the carousel, or runs its selected action when it is open. */
    public boolean activate() {
        if (carousel == null) {
            return false;
        }
        if (carouselOpen) {
            return openSelection();
        }
        setCarouselOpen(true);
        return true;
    }

    public boolean handleKeyPressed(int keyCode) {
        if (carouselOpen && carousel.handleKeyPressed(keyCode)) {
            return true;
        }
        if (carouselOpen && keyCode == -8) {
            setCarouselOpen(false);
            return true;
        }
        return false;
    }

    protected void setFocused(boolean focused) {
        super.setFocused(focused);
        if (carousel != null) {
            carousel.setFocused(focused);
        }
    }

    private int iconWidth() {
        return icon == null ? 0 : icon.getWidth() + 4;
    }

    public void layout() {
        name.setWidth(innerWidth - iconWidth());
        status.setWidth(innerWidth - iconWidth());
        if (carousel != null) {
            carousel.setWidth(innerWidth);
        }
        super.layout();
        int text = name.getHeight() + (StringUtil.hasText(status.getText()) ? status.getHeight() : 0);
        int h = Math.max(icon == null ? 0 : icon.getHeight(), text);
        if (carouselOpen) {
            h += carousel.getHeight();
        }
        setHeight(h + paddingTop + paddingBottom);
    }

    public int getHeight() {
        if (isDirty()) {
            layout();
        }
        return height;
    }

    public void paint(Graphics g) {
        if (isDirty()) {
            layout();
        }
        int left = x + paddingLeft;
        int top = y + paddingTop;
        if (focused && !carouselOpen) {
            g.setColor(StyleManager.barColor);
            g.fillRect(x, y, width, height);
        }
        if (icon != null) {
            g.drawImage(icon, left, top, Graphics.TOP | Graphics.LEFT);
        }
        name.setPosition(left + iconWidth(), top);
        name.paint(g);
        int below = top + name.getHeight();
        if (StringUtil.hasText(status.getText())) {
            status.setPosition(left + iconWidth(), below);
            status.paint(g);
            below += status.getHeight();
        }
        if (unread > 0) {
            String count = "(" + unread + ")";
            g.setFont(StyleManager.fontMediumBold);
            g.setColor(StyleManager.notificationColor);
            g.drawString(count, x + width - paddingRight, top, Graphics.TOP | Graphics.RIGHT);
        }
        if (carouselOpen) {
            carousel.setPosition(left, Math.max(below, top + (icon == null ? 0 : icon.getHeight())));
            carousel.paint(g);
        }
    }
}
