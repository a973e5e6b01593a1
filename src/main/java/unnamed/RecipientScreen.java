/*
 * Builds one check box per contact of the account and, on "SEND", either invites every chosen
 * contact to the room or sends the footer's text to each of them, then closes the screen. The
 * boxes array and the contacts vector stay paired by index. refreshView rebuilds both together and
 * keeps the chosen IDs from before the rebuild. handleKeyPressed stops new choices once maxCount
 * is reached. An empty choice or empty text leaves the screen open.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Chooses up to maxCount contacts with check boxes. Mode 0 (ScreenTask 22) and 2 (ScreenTask 39,
 * params "text" starts the message) send the written message to each chosen contact; mode 1
 * (ScreenTask 38, params "roomKey") invites each chosen contact to the room.
 */
public final class RecipientScreen extends BaseScreen implements ActionListener, RefreshableScreen {
    private final int maxCount;
    private final int mode;
    private final String roomKey;
    /**
     * Box i belongs to contacts element i. Both start empty, so the first chosen() call, made
     * inside the constructor's refreshView, returns no keys.
     */
    private Vector contacts = new Vector();
    private CheckBoxItem[] boxes = new CheckBoxItem[0];
    /**
     * Stays null in mode 1; onCommand reads it only in the other modes.
     */
    private WrappedTextField input;

    public RecipientScreen(int id, int maxCount, int mode, Hashtable params) {
        super(id);
        this.maxCount = maxCount;
        this.mode = mode;
        roomKey = mode == 1 && params != null ? (String) params.get("roomKey") : null;
        commandLine = new Command2(new MenuEntry(Strings.get(id, mode == 1 ? Strings.OK : Strings.sendLabel),
                new EventTask("SEND", this)), new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99)));
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null, new TitleBar(id,
                Strings.get(id, mode == 1 ? Strings.INVITE_TO_ROOM : Strings.SEND_MESSAGE_TO_MANY))});
        refreshView();
        if (mode != 1) {
            input = new WrappedTextField(id, Settings.getInstance().getInt(id, "maxCharactersPerOutgoingMessage", 200), 0, 0);
            String text = params == null ? null : (String) params.get("text");
            if (text != null) {
                input.commitText(text, true);
            }
            footer.setItems(new Component[] {input});
            addPanel(footer);
        }
        content.layout();
    }

    /** Lists the account's contacts again (a removed one goes); the chosen ones stay chosen. */
    public void refreshView() {
        // Read before contacts and boxes are replaced, because chosen() walks the old arrays; the
        // IDs then carry each choice over to the new boxes.
        Vector chosen = chosen();
        Vector rows = AppContext.getStore(screenId).filter("", false, false);
        contacts = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            // Only Contact2 rows become boxes; any other kind of row from the filter is skipped.
            if (rows.elementAt(i) instanceof Contact2) {
                contacts.addElement(rows.elementAt(i));
            }
        }
        boxes = new CheckBoxItem[contacts.size()];
        for (int i = 0; i < boxes.length; i++) {
            Contact2 contact = (Contact2) contacts.elementAt(i);
            String name = contact.getDisplayName();
            // A contact with no display name is shown by its ID.
            boxes[i] = new CheckBoxItem(screenId, chosen.contains(contact.getId()), StringUtil.hasText(name) ? name : contact.getId());
        }
        // The selection is clamped to the new last row: with row 5 selected and three contacts
        // left, row 2 is selected.
        body.setItemsAt(boxes, Math.min(body.getSelectedIndex(), boxes.length - 1));
        content.layout();
    }

    /** Fire on a contact that is not chosen yet chooses it only while fewer than maxCount are. */
    public boolean handleKeyPressed(int keyCode) {
        int index = body.getSelectedIndex();
        // With maxCount 3 and three chosen, fire (-5) on an unchosen box is swallowed by returning
        // true, while a chosen box can still be unchecked.
        if (keyCode == -5 && getFocused() == body && index >= 0 && index < boxes.length
                && !boxes[index].isChecked() && chosen().size() >= maxCount) {
            return true;
        }
        return super.handleKeyPressed(keyCode);
    }

    private Vector chosen() {
        Vector keys = new Vector();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isChecked()) {
                keys.addElement(((Contact2) contacts.elementAt(i)).getId());
            }
        }
        return keys;
    }

    public final void onCommand(Object event) {
        if (!"SEND".equals(event)) {
            return;
        }
        Vector keys = chosen();
        // Nothing chosen: a dialog with a single OK (UserAction 98) shows, and the screen stays
        // open.
        if (keys.isEmpty()) {
            Hashtable params = new Hashtable();
            params.put("title", Strings.get(screenId, Strings.TITLE));
            params.put("text", Strings.get(screenId, Strings.NO_CONTACTS_SELECTED));
            params.put("cmdLine", new Command2(new MenuEntry(Strings.get(screenId, Strings.OK),
                    new UserAction(screenId, 98)), null));
            Dialogs.getInstance().show(screenId, 16, true, params);
            return;
        }
        PreferenceStore store = AppContext.getStore(screenId);
        if (mode == 1) {
            for (int i = 0; i < keys.size(); i++) {
                store.inviteToRoom(roomKey, (String) keys.elementAt(i));
            }
        } else {
            AppController.getInstance().commitInput();
            String text = input.getText();
            // The text is not trimmed, so only a truly empty text moves focus to the footer and
            // sends nothing.
            if (text.length() == 0) {
                setFocus(footer);
                return;
            }
            for (int i = 0; i < keys.size(); i++) {
                store.sendMessage((String) keys.elementAt(i), text);
            }
        }
        // Reached only after the invitations or messages have gone out.
        AppContext.getInstance().removeScreen(screenId);
    }
}
