/*
 * Shows one room's conversation: the newest messages of the room's stored thread as MessageItem
 * rows, with a text field in the footer. load() rebuilds the rows, and refresh() wraps it with a
 * layout, a scroll to the bottom and a redraw. New messages arrive through setPendingRefresh. The
 * room is reloaded at once if this screen is current; otherwise refreshPending stays set until
 * onScreenChanged activates the screen. onCommand handles the options menu, sending, inviting,
 * leaving and going back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The conversation of a room (ScreenTask 36): the room's messages, each with its sender's name in
 * the room, and a field to write to the room. The options (MenuCommand 23, getMenu()) offer send,
 * invite contacts (ScreenTask 38) and leave the room.
 */
public final class RoomScreen extends BaseScreen implements ActionListener, MenuScreen {
    private final ChatRoom room;
    private final WrappedTextField input;
    private final int maxMessages;
    /**
     * Set when a reload was asked for while another screen was shown; only refresh() clears it.
     */
    private boolean refreshPending;

    public RoomScreen(int id, ChatRoom room) {
        super(id);
        this.room = room;
        // The per-account setting, 30 when unset; load() keeps only this many of the newest rows.
        maxMessages = Settings.getInstance().getInt(id, "maxMsgsNumber", 30);
        commandLine = new Command2(new MenuEntry(Strings.get(id, Strings.optionsLabel), new MenuCommand(23, id)),
                new MenuEntry(Strings.get(id, Strings.BACK), new EventTask("BACK", this)));
        // The title falls back to getName() when the room name is blank.
        String name = room.getRoomName();
        if (!StringUtil.hasText(name)) {
            name = room.getName();
        }
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null, new TitleBar(id, name)});
        body.setScrollStep(MessageItem.getDefaultLineHeight());
        input = new WrappedTextField(id, Settings.getInstance().getInt(id, "maxCharactersPerOutgoingMessage", 200), 0, 0);
        footer.setItems(new Component[] {input});
        addPanel(footer);
        load();
        content.layout();
        // The footer gets the focus, so keys go to the input field first.
        setFocus(footer);
    }

    public final ChatRoom getEntry() {
        return room;
    }

    /** New messages or a change of the room: reloaded now when shown, else when shown next. */
    public final void setPendingRefresh(boolean pending) {
        refreshPending = pending;
        if (pending && AppContext.getCurrentScreen() == this) {
            refresh();
        }
    }

    public final void refresh() {
        refreshPending = false;
        load();
        content.layout();
        // Integer.MAX_VALUE scrolls to the end, where the newest message is.
        body.scrollTo(Integer.MAX_VALUE);
        AppController.getInstance().refresh();
    }

    public void onScreenChanged(Displayable2 other, boolean active, int changeType) {
        super.onScreenChanged(other, active, changeType);
        // A pending refresh or change type 2 reloads the room after the base class has handled the
        // activation.
        if (active && (refreshPending || changeType == 2)) {
            refresh();
        }
    }

    /** Rebuilds the rows from the room's thread, the newest maxMessages messages. */
    private void load() {
        PreferenceStore store = AppContext.getStore(screenId);
        ChatEntry chat = store.getThread(room.getId());
        Vector rows = new Vector();
        if (chat != null) {
            // Reading the thread marks it read and clears its unread count, so opening or
            // refreshing the screen counts the messages as seen.
            chat.markRead();
            StoredMessage message;
            while ((message = chat.nextMessage()) != null) {
                message.consumeUnsent();
                String sender = message.getSender();
                // A message whose isRead() is false gets the own flag of MessageItem.
                boolean own = !message.isRead();
                if (!StringUtil.hasText(sender)) {
                    // A message with a blank sender is shown under the store's chat alias.
                    sender = store.getChatAlias();
                }
                rows.addElement(new MessageItem(screenId, sender == null ? "" : sender, own, message.getTimestamp(),
                        message.getText() == null ? "" : message.getText(), 1));
            }
            store.clearUnread(room.getId());
        }
        room.setRead(true);
        // With 45 messages and maxMessages 30, first is 15, and rows 15 to 44 are shown. With 20
        // messages, first is 0 and all 20 are shown.
        int first = rows.size() > maxMessages ? rows.size() - maxMessages : 0;
        Component[] items = new Component[rows.size() - first];
        for (int i = 0; i < items.length; i++) {
            items[i] = (Component) rows.elementAt(first + i);
        }
        body.setItems(items);
    }

    public final ItemArrays getMenu() {
        return new ItemArrays(new ButtonPanel[] {
            new ButtonPanel(new EventTask("SEND", this), Strings.get(screenId, Strings.sendLabel)),
            new ButtonPanel(new EventTask("INVITE", this), Strings.get(screenId, Strings.INVITE_TO_ROOM)),
            new ButtonPanel(new EventTask("LEAVE", this), Strings.get(screenId, Strings.LEAVE_ROOM)),
            new ButtonPanel(new EventTask("BACK", this), Strings.get(screenId, Strings.BACK))}, 0, 1);
    }

    public final void onCommand(Object event) {
        // A choice of the options menu closes the menu first.
        if (AppController.getInstance().hasPopup()) {
            AppController.getInstance().goBack();
        }
        if ("SEND".equals(event)) {
            AppController.getInstance().commitInput();
            String text = input.getText();
            // Empty text sends nothing and leaves the field as it is. Otherwise the field is
            // cleared before the send, and refresh() then shows the new message.
            if (text.length() > 0) {
                input.commitText("", true);
                AppContext.getStore(screenId).sendMessage(room.getId(), text);
                refresh();
            }
        } else if ("INVITE".equals(event)) {
            Hashtable params = new Hashtable();
            // The invite screen, ScreenTask 38, gets the room through the "roomKey" parameter.
            params.put("roomKey", room.getId());
            AppContext.getInstance().open(screenId, 38, params);
        } else if ("LEAVE".equals(event)) {
            // The store leaves the room before this screen is removed. The room list reloads on
            // its return and no longer shows the room.
            AppContext.getStore(screenId).leaveRoom(room.getId());
            AppContext.getInstance().removeScreen(screenId);
        } else if ("BACK".equals(event)) {
            AppContext.getInstance().removeScreen(screenId);
        }
    }
}
