package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The pop-up dialogs of each account (id -1 for those of no account), shown one at a time as an
 * AlertPanel layer over the screen. The dialogs of an account wait in a queue: the first one is
 * on screen while its account is the shown one; answering it (remove) brings up the next.
 * <p>
 * Dialog types (show): 2 authorization request of a user who wants to add me (the panel's menu
 * is MenuCommand 28), 8 yes/no question, 16 notice of a problem, 32 information, 128 the exit
 * question with its "do not show again" box. The data keys are "title", "text" and "cmdLine" (a
 * Command2); without "cmdLine" the dialog gets an OK key that closes it (UserAction 98). Using a
 * soft key of a dialog runs the key's task and then closes the dialog, if the task did not.
 * <p>
 * Besides the dialogs an account has a busy panel ("please wait") while a screen is being
 * opened; it goes when the next screen is shown (resume) or by setProgress(id, false).
 */
public final class Dialogs {
    /** The layer of the dialogs: above the menus (5), so a dialog from a menu item is seen. */
    private static final int LAYER = 6;

    private static Dialogs instance;

    /** The Record of each id, by Integer id. */
    private final Hashtable records = new Hashtable();

    /** One dialog of the queue. */
    private static final class Entry {
        final AlertPanel panel;
        final int type;
        /** The requester of a type-2 dialog, else null. */
        final String requester;

        Entry(AlertPanel panel, int type, String requester) {
            this.panel = panel;
            this.type = type;
            this.requester = requester;
        }
    }

    /** The dialogs of one id. */
    private static final class Record {
        /** The dialogs, the one to show first. */
        final Vector entries = new Vector();
        AlertPanel busy;
        /** The panels now on screen. */
        AlertPanel shownDialog;
        AlertPanel shownBusy;
        /** A new dialog of this type replaces the waiting ones of its type (0 = none). */
        int replaceType;
    }

    private Dialogs() {
    }

    public static synchronized Dialogs getInstance() {
        if (instance == null) {
            instance = new Dialogs();
        }
        return instance;
    }

    private synchronized Record record(int id) {
        Integer key = new Integer(id);
        Record r = (Record) records.get(key);
        if (r == null) {
            r = new Record();
            records.put(key, r);
        }
        return r;
    }

    /**
     * Shows a dialog. With alert the dialog comes up at once, in front of the one shown (which
     * waits behind it); without, it waits behind the dialogs already there.
     */
    public void show(int id, int type, boolean alert, Hashtable data) {
        String requester = null;
        if (type == 2) {
            requester = findRequester(id);
            if (requester == null) {
                return;
            }
        }
        Entry entry = new Entry(build(id, type, data, requester), type, requester);
        Record r = record(id);
        synchronized (this) {
            if (r.replaceType != 0 && r.replaceType == type) {
                for (int i = r.entries.size() - 1; i >= 0; i--) {
                    if (((Entry) r.entries.elementAt(i)).type == type) {
                        r.entries.removeElementAt(i);
                    }
                }
            }
            if (alert) {
                r.entries.insertElementAt(entry, 0);
            } else {
                r.entries.addElement(entry);
            }
        }
        sync(id, r);
    }

    /** Shows the dialog at once (an alert). */
    public void show(int id, int type, Hashtable data) {
        show(id, type, true, data);
    }

    /** Shows (on) or takes away (off) the busy panel of the id. */
    public void setProgress(int id, boolean on) {
        Record r = record(id);
        synchronized (this) {
            if (on) {
                if (r.busy == null) {
                    r.busy = new AlertPanel(id, Strings.get(id, Strings.TITLE),
                            Strings.get(id, Strings.PROGRESS_TEXT), 3, null);
                }
            } else {
                r.busy = null;
            }
        }
        sync(id, r);
    }

    /** Closes the dialog shown first (the one answered); the next one comes up. */
    public void remove(int id) {
        Record r = record(id);
        synchronized (this) {
            if (!r.entries.isEmpty()) {
                r.entries.removeElementAt(0);
            }
        }
        sync(id, r);
    }

    /** Closes every dialog of the id and the busy panel. */
    public void dismiss(int id) {
        Record r = record(id);
        synchronized (this) {
            r.entries.removeAllElements();
            r.busy = null;
        }
        sync(id, r);
    }

    /** Drops the dialogs waiting behind the shown one; that one stays. */
    public void close(int id) {
        Record r = record(id);
        synchronized (this) {
            while (r.entries.size() > 1) {
                r.entries.removeElementAt(1);
            }
        }
        sync(id, r);
    }

    /**
     * A screen of the id is shown (again): the busy panel has done its work and goes, and only
     * the shown account's dialogs are on screen.
     */
    public void resume(int id) {
        Record r = record(id);
        synchronized (this) {
            r.busy = null;
        }
        Vector ids = new Vector();
        synchronized (this) {
            for (Enumeration e = records.keys(); e.hasMoreElements();) {
                ids.addElement(e.nextElement());
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            int other = ((Integer) ids.elementAt(i)).intValue();
            sync(other, record(other));
        }
    }

    /**
     * Closes the first authorization-request dialog of the id: its menu (MenuCommand 28) is open.
     * The requests of other users keep theirs.
     */
    public void clearNotification(int id) {
        Record r = record(id);
        synchronized (this) {
            for (int i = 0; i < r.entries.size(); i++) {
                if (((Entry) r.entries.elementAt(i)).type == 2) {
                    r.entries.removeElementAt(i);
                    break;
                }
            }
        }
        sync(id, r);
    }

    /** Whether the id was registered with the dialog type of its form notices. */
    public boolean isRegistered(int id) {
        Record r = record(id);
        synchronized (this) {
            return r.replaceType != 0;
        }
    }

    /**
     * Registers the id with the dialog type of its form notices: a new dialog of that type
     * replaces the waiting ones of the type instead of queueing behind them.
     */
    public void register(int id, int type) {
        Record r = record(id);
        synchronized (this) {
            r.replaceType = type;
        }
    }

    /** Puts on screen what the record wants shown and takes off what it no longer wants. */
    private void sync(int id, Record r) {
        AppController controller = AppController.getInstance();
        AppPanels change = new AppPanels();
        synchronized (this) {
            int active = AppContext.getActiveId();
            boolean visible = id < 0 || active < 0 || id == active;
            AppPanels.swap(change, r.shownBusy, visible ? r.busy : null, 0);
            r.shownBusy = visible ? r.busy : null;
            AlertPanel dialog = visible && !r.entries.isEmpty() ? ((Entry) r.entries.elementAt(0)).panel : null;
            AppPanels.swap(change, r.shownDialog, dialog, 1);
            r.shownDialog = dialog;
        }
        // Outside the lock: the controller calls back into the screens.
        for (int i = 0; i < 2; i++) {
            if (change.closed[i] != null) {
                controller.close(change.closed[i]);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (change.opened[i] != null) {
                controller.show(change.opened[i], LAYER);
            }
        }
    }

    /** The panels one update closes and shows: [0] the busy panel, [1] the dialog. */
    private static final class AppPanels {
        final AlertPanel[] closed = new AlertPanel[2];
        final AlertPanel[] opened = new AlertPanel[2];

        static void swap(AppPanels change, AlertPanel old, AlertPanel now, int slot) {
            if (old != now) {
                change.closed[slot] = old;
                change.opened[slot] = now;
            }
        }
    }

    /**
     * A user whose authorization request is pending and has no dialog yet, or null when there is
     * none.
     */
    private String findRequester(int id) {
        PreferenceStore store = AppContext.getStore(id);
        if (store == null) {
            return null;
        }
        Vector rows = store.filter("", false, false);
        Record r = record(id);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.elementAt(i) instanceof Contact2) {
                String key = ((Contact2) rows.elementAt(i)).getId();
                if (store.isPendingContact(key) && !hasRequester(r, key)) {
                    return key;
                }
            }
        }
        return null;
    }

    private synchronized boolean hasRequester(Record r, String key) {
        for (int i = 0; i < r.entries.size(); i++) {
            if (key.equals(((Entry) r.entries.elementAt(i)).requester)) {
                return true;
            }
        }
        return false;
    }

    /** The panel of a dialog type: its look (AlertPanel kind), texts and soft keys. */
    private AlertPanel build(int id, int type, Hashtable data, String requester) {
        String title = null;
        String text = null;
        Command2 commands = null;
        if (data != null) {
            title = (String) data.get("title");
            text = (String) data.get("text");
            commands = (Command2) data.get("cmdLine");
        }
        int kind;
        switch (type) {
            case 2:
                kind = 3;
                title = Strings.get(id, Strings.TITLE);
                text = StringUtil.replace(Strings.get(id, Strings.AUTH_REQUEST_NOTICE), "%", requester);
                commands = new Command2(new MenuEntry(Strings.get(id, Strings.MENU),
                        new MenuCommand(28, requester, id)), null);
                break;
            case 8:
                kind = 5;
                break;
            case 128:
                kind = 6;
                break;
            case 16:
                kind = 4;
                break;
            default:
                kind = 2;
                break;
        }
        if (commands == null) {
            commands = new Command2(new MenuEntry(Strings.get(id, Strings.OK), new UserAction(id, 98)), null);
        }
        Answer left = answer(id, commands.leftEntry);
        Answer right = answer(id, commands.rightEntry);
        AlertPanel panel = new AlertPanel(id, title != null ? title : "", text != null ? text : "", kind,
                new Command2(left != null ? new MenuEntry(commands.leftEntry.getLabel(), left) : commands.leftEntry,
                        right != null ? new MenuEntry(commands.rightEntry.getLabel(), right) : commands.rightEntry));
        if (left != null) {
            left.panel = panel;
        }
        if (right != null) {
            right.panel = panel;
        }
        return panel;
    }

    private Answer answer(int id, MenuEntry entry) {
        return entry != null && entry.getTarget() != null ? new Answer(id, entry.getTarget()) : null;
    }

    /** A soft key of a dialog: runs the key's task, then the dialog closes (if the task left it). */
    private final class Answer extends Task {
        private final int id;
        private final Task action;
        AlertPanel panel;

        Answer(int id, Task action) {
            super(false);
            this.id = id;
            this.action = action;
        }

        public void run() {
            action.execute();
            Record r = record(id);
            synchronized (Dialogs.this) {
                for (int i = r.entries.size() - 1; i >= 0; i--) {
                    if (((Entry) r.entries.elementAt(i)).panel == panel) {
                        r.entries.removeElementAt(i);
                    }
                }
            }
            sync(id, r);
        }
    }
}
