package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A room invitation (ScreenTask 15), from the invitation pop-up or from its row in the contact list:
 * who invites to which room, with the invitation's note. Accept answers the invitation and asks
 * the name to use in the room (ScreenTask 32, which joins it); Decline answers it and closes the screen.
 */
public final class OnlineScreen extends BaseScreen implements ActionListener {
    private ContactEntry room;

    public OnlineScreen(int id, Hashtable params) {
        super(id, new Command2(new MenuEntry(Strings.get(id, Strings.ACCEPT), new EventTask("OK")),
                new MenuEntry(Strings.get(id, Strings.BUTTON_DECLINE), new EventTask("DECLINE"))));
        String sender = null;
        String title = null;
        String text = null;
        if (params != null) {
            room = (ContactEntry) params.get("ROOM");
            sender = (String) params.get("contact");
            title = (String) params.get("title");
            text = (String) params.get("text");
        }
        PreferenceStore store = AppContext.getStore(id);
        if (room == null && sender != null) {
            // The invitation of the contact-list row: the pending one from that sender.
            Vector pending = store.getInvitations();
            for (int i = 0; pending != null && i < pending.size(); i++) {
                ContactEntry entry = (ContactEntry) pending.elementAt(i);
                if (StringUtil.isSameUser(entry.getSender(), sender, id)) {
                    room = entry;
                    break;
                }
            }
        }
        if (title == null) {
            title = Strings.get(id, Strings.TITLE_INVITATION);
        }
        if (text == null && room != null) {
            text = Strings.format(id, Strings.TEXT_INVITATION,
                    ChatManager.getContact(room.getSender(), id).getDisplayName(), room.getRoomName());
        }
        if (room != null && room.getInfo() != null && room.getInfo().length() > 0) {
            text = text + "\n" + room.getInfo();
        }
        if (room == null) {
            commandLine.leftEntry = null;
        }
        MessageScreen.showText(this, title, text);
    }

    public void onCommand(Object event) {
        PreferenceStore store = AppContext.getStore(screenId);
        if ("OK".equals(event)) {
            store.answerInvitation(room.getId(), true);
            AppContext.getInstance().removeScreen(screenId);
            Hashtable params = new Hashtable();
            params.put("roomKey", room.getId());
            params.put("isAliasEditable", new Boolean(true));
            Task.post(new ScreenTask(screenId, 32, params));
        } else if ("DECLINE".equals(event)) {
            if (room != null) {
                store.answerInvitation(room.getId(), false);
                ContactList2.getInstance(screenId).handleEvent(false);
            }
            // UserAction 18 closes this screen and settles the account's pending request.
            Task.execute(new UserAction(screenId, 18));
        }
    }
}
