package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The results of a search (ScreenTask 30 users, 31 rooms, 49 public rooms); params "results" is
 * the Vector of found users (Contact2) or rooms (ChatRoom). A user row opens the user's options
 * (MenuCommand 18: add to contacts, details, new search, close); a room row joins the room
 * (UserAction 48), and the room options (MenuCommand 19) offer join, new search and close.
 */
public final class ContactPickerScreen extends BaseScreen implements ActionListener {
    private final int kind;
    private final Vector results;

    public ContactPickerScreen(int id, int kind, Hashtable params) {
        super(id);
        this.kind = kind;
        Vector found = params == null ? null : (Vector) params.get("results");
        results = found == null ? new Vector() : found;
        commandLine = new Command2(new MenuEntry(Strings.get(id, Strings.optionsLabel), new EventTask("OPTIONS", this)),
                new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99)));
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null, new TitleBar(id,
                Strings.get(id, kind == 0 ? Strings.SEARCH_USER_TITLE : kind == 1 ? Strings.SEARCH_ROOM_TITLE
                        : Strings.PUBLIC_ROOMS))});
        ButtonPanel[] rows = new ButtonPanel[results.size()];
        for (int i = 0; i < rows.length; i++) {
            Object result = results.elementAt(i);
            if (result instanceof Contact2) {
                Contact2 contact = (Contact2) result;
                rows[i] = new ButtonPanel(new MenuCommand(18, contact, id), label(contact.getDisplayName(), contact.getId()));
            } else {
                ChatRoom room = (ChatRoom) result;
                rows[i] = new ButtonPanel(new UserAction(id, 48, room.getId()), label(room.getRoomName(), room.getId()));
            }
            rows[i].setState(0);
        }
        body.setItems(rows);
        content.layout();
    }

    /** "name (id)", or the id alone when there is no name. */
    private static String label(String name, String id) {
        return StringUtil.hasText(name) && !name.equals(id) ? name + " (" + id + ")" : id;
    }

    private Object selected() {
        int index = body.getSelectedIndex();
        return index >= 0 && index < results.size() ? results.elementAt(index) : null;
    }

    public final void onCommand(Object event) {
        if ("OPTIONS".equals(event)) {
            if (kind == 0) {
                body.activate();
            } else {
                Task.execute(new MenuCommand(19, screenId));
            }
        } else if ("JOIN".equals(event)) {
            if (AppController.getInstance().hasPopup()) {
                AppController.getInstance().goBack();
            }
            Object room = selected();
            if (room instanceof ChatRoom) {
                Task.post(new UserAction(screenId, 48, ((ChatRoom) room).getId()));
            }
        }
    }
}
