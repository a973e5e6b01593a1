package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bar of one account's open conversations, shown under the contact row of the contact list
 * and of a conversation: one cell per open chat with the contact's status icon, name and unread
 * count; the conversation on screen is framed. Left and right move the selection, fire opens the
 * selected conversation. The cells follow ChatManager's open chats, read again after setChanged.
 */
public final class ContactStore extends Component implements SelectionHandler {
    private static final Hashtable stores = new Hashtable();

    private final int id;
    /** The keys of the open chats, in the bar's order. */
    private final Vector keys = new Vector();
    private int selected;
    /** The chats were read after sign-in. */
    private boolean loaded;
    /** The open chats changed: the cells are read again before use. */
    private boolean changed = true;
    /** Select the newest chat with unread messages when the cells are read again. */
    private boolean notify;
    /** A message arrived that has not been seen: the bar's unread mark is on. */
    private boolean unread;
    /** The selection is shown although the bar has no focus. */
    private boolean loading;
    /** Chats with unread messages lie outside the conversation on screen: the arrows are red. */
    private boolean loadingMore;
    /** The bar is the highlighted part of the contact list. */
    private boolean active;

    private ContactStore(int id) {
        this.id = id;
        acceptsFocus = true;
    }

    public static ContactStore getInstance(int id) {
        ContactStore store = (ContactStore) stores.get(new Integer(id));
        if (store == null) {
            store = new ContactStore(id);
            stores.put(new Integer(id), store);
        }
        return store;
    }

    /**
     * The strip at the bottom of a header: the bar colour, with the unread mark on the right while
     * the account has unread messages; expanded draws the number of open chats, highlighted uses
     * the alternative colour.
     */
    public static void paintStatusBar(Graphics g, int x, int y, int id, boolean expanded, boolean highlighted) {
        int width = g.getClipX() + g.getClipWidth() - x;
        int height = StyleManager.headerSeparatorHeight;
        g.setColor(highlighted ? StyleManager.barColorAlt : StyleManager.barColor);
        g.fillRect(x, y, width, height);
        ContactStore store = getInstance(id);
        if (store.unread || ChatManager.getUnreadCount(id) > 0) {
            g.setColor(StyleManager.notificationColor);
            g.fillRect(x + width - (width >> 2), y, width >> 2, height);
        }
        if (expanded) {
            g.setColor(0);
            g.setFont(StyleManager.fontSmall);
            g.drawString(String.valueOf(ChatManager.getChatCount(id)), x + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Reads the open chats after sign-in. */
    public void load() {
        loaded = true;
        setChanged(true);
        update();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        setChanged(true);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
        if (changed) {
            requestLayout();
        }
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFocused(boolean focused) {
        super.setFocused(focused);
    }

    /** Reads the open chats again when they changed; keeps the selection on the same chat. */
    private void update() {
        if (!changed) {
            return;
        }
        changed = false;
        String before = selected < keys.size() ? (String) keys.elementAt(selected) : null;
        keys.removeAllElements();
        Vector chats = ChatManager.getChatContacts(id);
        int newest = -1;
        for (int i = 0; i < chats.size(); i++) {
            ChatEntry chat = (ChatEntry) chats.elementAt(i);
            keys.addElement(chat.getParts().elementAt(1));
            if (chat.getUnreadCount() > 0) {
                newest = i;
            }
        }
        selected = before == null ? 0 : Math.max(0, indexOf(before));
        if (notify && newest >= 0) {
            selected = newest;
        }
        unread = unread || newest >= 0;
    }

    /** The place of the chat with the contact key in the bar, or -1. */
    public int indexOf(String key) {
        update();
        for (int i = 0; i < keys.size(); i++) {
            if (StringUtil.isSameUser((String) keys.elementAt(i), key, id)) {
                return i;
            }
        }
        return -1;
    }

    public int getCount() {
        update();
        return keys.size();
    }

    /** The place of the last chat with unread messages, or -1. */
    public int getLast() {
        update();
        for (int i = keys.size() - 1; i >= 0; i--) {
            ChatEntry chat = ChatManager.getChat(id, (String) keys.elementAt(i));
            if (chat != null && chat.getUnreadCount() > 0) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        selected = index;
    }

    public boolean isFirst() {
        return selected <= 0;
    }

    public boolean isLast() {
        return selected >= getCount() - 1;
    }

    /** The conversation on screen, or null. */
    private Contact2 shownContact() {
        Displayable2 screen = AppContext.getScreen(id);
        return screen instanceof ConversationScreen ? ((ConversationScreen) screen).getContact() : null;
    }

    /** The selection goes back to the conversation on screen (the first cell when there is none). */
    public void reset() {
        Contact2 shown = shownContact();
        selected = shown == null ? 0 : Math.max(0, indexOf(shown.getId()));
    }

    /** Opens the conversation before (2) or after (1) the one on screen, round the bar. */
    public void switchChat(int direction) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        Contact2 shown = shownContact();
        int at = shown == null ? 0 : Math.max(0, indexOf(shown.getId()));
        at = (at + (direction == 2 ? count - 1 : 1)) % count;
        selected = at;
        ChatManager.getInstance().openChat(ChatManager.getContact((String) keys.elementAt(at), id), id);
    }

    public boolean isSelectable() {
        return acceptsFocus && getCount() > 0;
    }

    public void layout() {
        super.layout();
        update();
        setHeight(keys.size() == 0 ? 0 : StyleManager.expandedBarHeight);
    }

    public boolean handleKeyPressed(int keyCode) {
        int count = getCount();
        if (keyCode == -3 && selected > 0) {
            selected--;
        } else if (keyCode == -4 && selected < count - 1) {
            selected++;
        } else if (keyCode == -5 && selected < count) {
            loading = false;
            ChatManager.getInstance().openChat(ChatManager.getContact((String) keys.elementAt(selected), id), id);
        } else {
            return false;
        }
        return true;
    }

    public void paint(Graphics g) {
        update();
        int count = keys.size();
        if (count == 0) {
            return;
        }
        int h = StyleManager.expandedBarHeight;
        g.setColor(active ? StyleManager.barColorAlt : StyleManager.barColor);
        g.fillRect(x, y, width, h);
        int arrow = StyleManager.markerWidth;
        int cell = (width - 4 * arrow) / Math.min(count, 4);
        int first = Math.max(0, Math.min(selected - 1, count - 4));
        // arrows on the sides when cells lie outside the bar
        g.setColor(loadingMore ? StyleManager.notificationColor : 0x404040);
        if (first > 0) {
            g.fillTriangle(x + arrow, y + h / 2 - arrow, x + arrow, y + h / 2 + arrow, x, y + h / 2);
        }
        if (first + 4 < count) {
            g.fillTriangle(x + width - arrow, y + h / 2 - arrow, x + width - arrow, y + h / 2 + arrow, x + width, y + h / 2);
        }
        Contact2 shown = shownContact();
        Font font = StyleManager.fontSmall;
        g.setFont(font);
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        for (int i = first; i < count && i < first + 4; i++) {
            String key = (String) keys.elementAt(i);
            Contact2 contact = ChatManager.getContact(key, id);
            ChatEntry chat = ChatManager.getChat(id, key);
            int cx = x + 2 * arrow + (i - first) * cell;
            if (i == selected && (focused || loading)) {
                g.setColor(StyleManager.notificationColor);
                g.fillRect(cx, y + 1, cell - 1, h - 2);
            }
            if (shown != null && StringUtil.isSameUser(shown.getId(), key, id)) {
                g.setColor(0);
                g.drawRect(cx, y + 1, cell - 2, h - 3);
            }
            Image icon = StyleManager.loadAccountImage(id, Settings.getInstance().getStatusIconName(id, contact.getStatus(), true));
            int tx = cx + 2;
            if (icon != null) {
                g.drawImage(icon, tx, y + h / 2, Graphics.VCENTER | Graphics.LEFT);
                tx += icon.getWidth() + 2;
            }
            String name = StringUtil.hasText(contact.getDisplayName()) ? contact.getDisplayName() : key;
            if (chat != null && chat.getUnreadCount() > 0) {
                name = chat.getUnreadCount() + " " + name;
            }
            boolean unreadCell = chat != null && chat.getUnreadCount() > 0;
            g.setColor(i == selected && (focused || loading) ? 0xFFFFFF : unreadCell ? StyleManager.notificationColor : 0);
            g.clipRect(tx, y, cx + cell - 2 - tx, h);
            g.drawString(name, tx, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
