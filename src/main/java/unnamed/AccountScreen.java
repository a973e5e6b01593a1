/*
 * Lists an account's blocked users as selectable rows, keeping each row's key at the same index in
 * keys so that onSelect can post it with UserAction 46. When nothing is blocked, one wrapped text
 * row replaces the list and the left soft key is left empty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The blocked users of an account (ScreenTask 17). Choosing one unblocks it (UserAction 46, which
 * also closes this screen).
 */
public final class AccountScreen extends BaseScreen implements ActionListener, SelectionCallback {
    /**
     * Parallel to the rows: element i is the key of the ActionItem built with index i.
     */
    private final Vector keys = new Vector();

    public AccountScreen(int id) {
        super(id);
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null,
                new TitleBar(id, Strings.get(id, Strings.BLOCKED_CONTACTS))});
        Hashtable blocked = AppContext.getStore(id).getBlockList();
        Vector rows = new Vector();
        for (Enumeration e = blocked.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Contact2 contact = (Contact2) blocked.get(key);
            String name = contact == null ? null : contact.getDisplayName();
            // Added just before its row, so the key's index equals rows.size() passed to the row.
            keys.addElement(key);
            ActionItem row = new ActionItem(this, rows.size(),
                    StringUtil.hasText(name) && !name.equals(key) ? name + " (" + key + ")" : key);
            row.setState(0);
            rows.addElement(row);
        }
        MenuEntry unblock = null;
        if (rows.isEmpty()) {
            RichTextView empty = new RichTextView(id);
            empty.setFont(StyleManager.defaultFont);
            empty.setWrapping(true);
            empty.setText(Strings.get(id, Strings.NO_CONTACTS));
            rows.addElement(empty);
        } else {
            unblock = new MenuEntry(Strings.get(id, Strings.blockLabel), new EventTask("UNBLOCK", this));
        }
        commandLine = new Command2(unblock, new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99)));
        Component[] items = new Component[rows.size()];
        rows.copyInto(items);
        body.setItems(items);
        content.layout();
    }

    public final void onCommand(Object event) {
        if ("UNBLOCK".equals(event)) {
            // The soft key only activates the list; the key is looked up in onSelect.
            body.activate();
        }
    }

    public final void onSelect(int index) {
        Task.post(new UserAction(screenId, 46, keys.elementAt(index)));
    }
}
