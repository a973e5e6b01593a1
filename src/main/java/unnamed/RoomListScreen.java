/*
 * Shows the rooms the store reports as joined, one ActionItem row each, and opens a room's
 * conversation when its row is chosen. load() fills rooms and the body together, so a row's index
 * is the room's index in rooms. The list is reloaded when the screen becomes active with change
 * type 2.
 */
package unnamed;

import java.util.Vector;

/**
 * The rooms the user has joined (ScreenTask 46); a row opens the room's conversation. The list is
 * read again whenever the screen shows again (a room may have been left meanwhile).
 */
public final class RoomListScreen extends BaseScreen implements ActionListener, SelectionCallback {
    /**
     * Replaced on every load(); onSelect indexes it with the row id, so it must match the rows
     * last shown.
     */
    private Vector rooms;

    public RoomListScreen(int id) {
        super(id);
        commandLine = new Command2(new MenuEntry(Strings.get(id, Strings.SELECT), new EventTask("SELECT", this)),
                new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99)));
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null,
                new TitleBar(id, Strings.get(id, Strings.JOINED_ROOMS))});
        load();
    }

    private void load() {
        rooms = AppContext.getStore(screenId).getJoinedRooms();
        Component[] rows = new Component[rooms.size()];
        for (int i = 0; i < rows.length; i++) {
            ChatRoom room = (ChatRoom) rooms.elementAt(i);
            // A room with a blank name is labelled by its id.
            ActionItem row = new ActionItem(this, i, StringUtil.hasText(room.getRoomName()) ? room.getRoomName() : room.getId());
            row.setState(0);
            rows[i] = row;
        }
        body.setItemsAt(rows, 0);
        content.layout();
    }

    public void onScreenChanged(Displayable2 other, boolean active, int changeType) {
        // The reload runs before super.onScreenChanged, so the fresh rows are in place when the
        // base class handles the change.
        if (active && changeType == 2) {
            load();
        }
        super.onScreenChanged(other, active, changeType);
    }

    public final void onCommand(Object event) {
        if ("SELECT".equals(event)) {
            body.activate();
        }
    }

    /**
     * The index is the row id given in load().
     */
    public final void onSelect(int index) {
        AppContext.getCommunity(screenId).openEntry(((ChatRoom) rooms.elementAt(index)).getId(), false);
    }
}
