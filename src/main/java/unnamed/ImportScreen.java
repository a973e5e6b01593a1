package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The phone book (ScreenTask 27): one check box for each number that ContactLoader reads. The
 * options (MenuCommand 20) mark or unmark the focused entry (UserAction 52/53 -> setActive), add
 * the marked entries as contacts (UserAction 17 with getContact()) and invite the focused number
 * by SMS (ScreenTask 44). When the add is answered, the phone book closes (complete()).
 */
public final class ImportScreen extends BaseScreen implements ToggleItem, ActionListener, PendingActionScreen {
    /** String[]{name, number} of each row. */
    private final Vector entries;
    private final CheckBoxItem[] boxes;

    public ImportScreen(int id) {
        super(id);
        commandLine = new Command2(new MenuEntry(Strings.get(id, Strings.optionsLabel), new EventTask("OPTIONS", this)),
                new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99)));
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null,
                new TitleBar(id, Strings.get(id, Strings.IMPORT_ADDRESS_BOOK))});
        entries = ContactLoader.loadContacts();
        boxes = new CheckBoxItem[entries.size()];
        for (int i = 0; i < boxes.length; i++) {
            String[] entry = (String[]) entries.elementAt(i);
            boxes[i] = new CheckBoxItem(id, false, entry[0].equals(entry[1]) ? entry[1] : entry[0] + " (" + entry[1] + ")");
        }
        if (boxes.length > 0) {
            body.setItems(boxes);
        } else {
            RichTextView empty = new RichTextView(id);
            empty.setFont(StyleManager.defaultFont);
            empty.setWrapping(true);
            empty.setText(Strings.get(id, Strings.NO_CONTACTS));
            body.setItems(new Component[] {empty});
        }
        content.layout();
    }

    /** The marked entries, String[]{name, number} each, for UserAction 17. */
    public final Object getContact() {
        Vector marked = new Vector();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isChecked()) {
                marked.addElement(entries.elementAt(i));
            }
        }
        return marked;
    }

    /** Marks or unmarks the focused entry. */
    public final void setActive(boolean active) {
        int index = body.getSelectedIndex();
        if (index >= 0 && index < boxes.length) {
            boxes[index].setChecked(active);
            AppController.getInstance().refresh();
        }
    }

    /** The marked entries were added: the phone book closes, and the screen under it shows them. */
    public final void complete() {
        AppContext.getInstance().removeScreen(screenId);
    }

    public final void onCommand(Object event) {
        int index = body.getSelectedIndex();
        if ("OPTIONS".equals(event) && index >= 0 && index < boxes.length) {
            Hashtable params = new Hashtable();
            params.put("phoneNumber", ((String[]) entries.elementAt(index))[1]);
            Task.execute(new MenuCommand(20, params, screenId));
        }
    }
}
