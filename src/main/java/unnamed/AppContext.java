package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import ui.Main;

/**
 * The navigator of the application. It holds the accounts (communities) 0..accountCount-1, each
 * with its CommunityController and its session (PreferenceStore), and a stack of screens for
 * each account plus one for the screens of no account (id -1: terms, account selection,
 * pre-login billing). The shown screen is the top of the active account's stack; AppController
 * paints it. Screens are built by ScreenTask.createScreen(id, type, params).
 */
public final class AppContext {
    /** The number of accounts (communities), fixed when the application starts. */
    public static final int accountCount = Settings.getCommunityCount();

    /** The kinds of user input that CommunityController.isValidInput tells apart. */
    public static final int FIELD_USERNAME = 0, FIELD_NUMBER = 1, FIELD_EMAIL = 2, FIELD_NAME = 3;

    private static AppContext instance;
    private static CommunityController[] communities = new CommunityController[accountCount];
    private static PreferenceStore[] stores = new PreferenceStore[accountCount];
    /** The screen stacks: index 0 holds the stack of id -1, index i + 1 that of account i. */
    private static Vector[] stacks = new Vector[accountCount + 1];
    private static int activeId = -1;
    /** The account shown last, shown again when the screens of no account are cleared. */
    private static int lastAccountId = 0;

    private final boolean[] loggedIn = new boolean[accountCount];
    /** The slide of each stack's next screen change (0 none, 1 from the right, 2 from the left). */
    private final int[] modes = new int[accountCount + 1];
    private boolean loggedOut;
    private boolean busy;

    /** The saved application state: the record store "appstate". */
    private long lastBillingCheck;
    private boolean apnAlertShown;
    private boolean showAgain = true;

    private AppContext() {
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = new Vector();
        }
        load();
    }

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /** Creates the session and controller of every account; the controller loads its record. */
    public static void init() {
        getInstance();
        BillingFactory.init();
        for (int i = 0; i < accountCount; i++) {
            if (communities[i] == null) {
                stores[i] = BillingFactory.create(i);
                communities[i] = new CommunityController(i, stores[i]);
                stores[i].bindAccount(communities[i]);
            }
        }
    }

    public static CommunityController getCommunity(int id) {
        return id >= 0 && id < accountCount ? communities[id] : null;
    }

    public static PreferenceStore getStore(int id) {
        return id >= 0 && id < accountCount ? stores[id] : null;
    }

    public static int getActiveId() {
        return activeId;
    }

    public static void setActiveId(int id) {
        activeId = id;
        if (id >= 0) {
            lastAccountId = id;
        }
    }

    private static Vector stack(int id) {
        return stacks[id + 1];
    }

    /** The top screen of the account's stack, or null. */
    public static Displayable2 getScreen(int id) {
        Vector stack = stack(id);
        synchronized (stack) {
            return stack.isEmpty() ? null : (Displayable2) stack.lastElement();
        }
    }

    /** The screen under the top of the account's stack (the one a progress screen covers), or null. */
    public Displayable2 peekScreen(int id) {
        Vector stack = stack(id);
        synchronized (stack) {
            return stack.size() < 2 ? null : (Displayable2) stack.elementAt(stack.size() - 2);
        }
    }

    /** The shown screen: the top of the active account's stack. */
    public static Displayable2 getCurrentScreen() {
        return getScreen(activeId);
    }

    /** Makes the screen the top of the account's stack again (it leaves its old place). */
    public static void setScreen(int id, BaseScreen screen) {
        Vector stack = stack(id);
        synchronized (stack) {
            stack.removeElement(screen);
            stack.addElement(screen);
        }
        getInstance().refresh();
    }

    /**
     * Builds the screen of the type and puts it on top of the account's stack. The home screens,
     * sign-in (2) and contact list (5), start the stack anew; a progress screen (AlertScreen)
     * takes the place of a progress screen on top.
     */
    public void open(int id, int type, Hashtable params) {
        Displayable2 screen = new ScreenTask().createScreen(id, type, params);
        if (screen == null) {
            return;
        }
        Vector stack = stack(id);
        Vector closed = new Vector();
        synchronized (stack) {
            if (type == 2 || type == 5) {
                for (int i = 0; i < stack.size(); i++) {
                    closed.addElement(stack.elementAt(i));
                }
                stack.removeAllElements();
            } else if (screen instanceof AlertScreen && !stack.isEmpty() && stack.lastElement() instanceof AlertScreen) {
                closed.addElement(stack.lastElement());
                stack.removeElementAt(stack.size() - 1);
            }
            // A screen built once per account (the contact list) moves up to the top.
            stack.removeElement(screen);
            stack.addElement(screen);
        }
        for (int i = 0; i < closed.size(); i++) {
            if (closed.elementAt(i) != screen) {
                ((Displayable2) closed.elementAt(i)).onClose();
            }
        }
        if (id == activeId) {
            refresh();
        }
    }

    public void open(int id, int type) {
        open(id, type, null);
    }

    /** Opens a screen of no account (id -1) and shows it, sliding in as mode says. */
    public void openNew(int type, Hashtable params, int mode) {
        setActiveId(-1);
        modes[0] = mode;
        open(-1, type, params);
    }

    /** Takes the top screen off the account's stack; the screen under it is shown. */
    public void removeScreen(int id) {
        Displayable2 top;
        Vector stack = stack(id);
        synchronized (stack) {
            if (stack.isEmpty()) {
                return;
            }
            top = (Displayable2) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
        }
        top.onClose();
        if (id == activeId) {
            refresh();
        }
    }

    /**
     * Drops the progress screens (AlertScreen) under the account's top screen, so Back from a
     * result does not show "please wait" again, and shows the top when the account is active.
     */
    public void popTo(int id) {
        Vector stack = stack(id);
        Vector closed = new Vector();
        synchronized (stack) {
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.elementAt(i) instanceof AlertScreen) {
                    closed.addElement(stack.elementAt(i));
                    stack.removeElementAt(i);
                }
            }
        }
        for (int i = 0; i < closed.size(); i++) {
            ((Displayable2) closed.elementAt(i)).onClose();
        }
        if (id == activeId) {
            refresh();
        }
    }

    /** Back from the shown screen to the one under it; the account's home screen stays. */
    public void goBack() {
        if (stack(activeId).size() > 1) {
            removeScreen(activeId);
        }
    }

    /** The slide of the account's next screen change: 0 none, 1 from the right, 2 from the left. */
    public void setMode(int id, int mode) {
        modes[id + 1] = mode;
    }

    /** The shown screen changes with a slide: 1 from the right, 2 from the left. */
    public void transition(int mode) {
        setMode(activeId, mode);
        refresh();
    }

    /**
     * Shows the top screen of the active account (its home when the stack is empty) and repaints.
     */
    public void refresh() {
        Displayable2 top = getScreen(activeId);
        if (top == null) {
            if (activeId == -1) {
                return;
            }
            showHome();
            return;
        }
        AppController controller = AppController.getInstance();
        controller.setTransition(modes[activeId + 1]);
        modes[activeId + 1] = 0;
        controller.show(top);
    }

    /**
     * Shows the home screen of the active account (the last shown one when none is): its contact list
     * when signed in, else its sign-in screen. An account that signs in by itself starts signing
     * in at once.
     */
    public void showHome() {
        if (activeId == -1) {
            activeId = lastAccountId;
        }
        int id = activeId;
        if (loggedIn[id]) {
            open(id, 5);
            return;
        }
        if (getScreen(id) == null) {
            open(id, 2);
            if (getCommunity(id).isAutoLogin()) {
                Task.post(new UserAction(id, 2, Main.STARTUP_ARG));
            }
        } else {
            refresh();
        }
    }

    /** Makes the account the active one and shows its screen, sliding in as mode says. */
    public void openAccount(int id, int mode) {
        setActiveId(id);
        setMode(id, mode);
        showHome();
    }

    /**
     * Clears the screens of no account (account selection, terms, billing); the account shown
     * before them becomes the active one again.
     */
    public void clearSelection() {
        Vector stack = stack(-1);
        synchronized (stack) {
            stack.removeAllElements();
        }
        if (activeId == -1) {
            activeId = lastAccountId;
        }
    }

    /** Whether the screens of no account are still in use (the start chain goes on past terms). */
    public boolean hasPendingTask() {
        return !stack(-1).isEmpty();
    }

    public void setLoggedIn(int id, boolean flag) {
        if (loggedIn[id] && !flag) {
            loggedOut = true;
        }
        loggedIn[id] = flag;
    }

    /** Whether the active account is signed in. */
    public boolean isSignedIn() {
        return activeId >= 0 && loggedIn[activeId];
    }

    /** Whether an account signed out since the application started. */
    public boolean isLoggedOut() {
        return loggedOut;
    }

    /** Whether an account has been set up (has a user name). */
    public boolean hasAccounts() {
        for (int i = 0; i < accountCount; i++) {
            String user = communities[i] != null ? communities[i].getUserName() : null;
            if (user != null && user.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The number of signed-in accounts, which exiting signs out. */
    public int getPendingCount() {
        int count = 0;
        for (int i = 0; i < accountCount; i++) {
            if (loggedIn[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether exiting asks first: a signed-in account has open chats and the question was not
     * turned off ("do not show again").
     */
    public boolean isPendingVisible() {
        if (!showAgain) {
            return false;
        }
        for (int i = 0; i < accountCount; i++) {
            if (loggedIn[i] && ChatManager.getChatCount(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs out every signed-in account and exits once they are signed out (or after 5 s).
     */
    public void clearPending() {
        for (int i = 0; i < accountCount; i++) {
            if (loggedIn[i]) {
                getStore(i).logout(false);
            }
        }
        new Thread() {
            public void run() {
                for (int wait = 0; wait < 50 && getPendingCount() > 0; wait++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                exit();
            }
        }.start();
    }

    /** Ends the application. */
    public void exit() {
        save();
        if (Main.instance != null) {
            Main.instance.exit();
        }
    }

    /** Whether the APN alert is still to be shown: only once after installation. */
    public boolean isApnReady() {
        if (apnAlertShown) {
            return false;
        }
        apnAlertShown = true;
        save();
        return true;
    }

    public void setBusy(boolean flag) {
        busy = flag;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Whether the dialog that offers "do not show again" is still to be shown. */
    public void setShowAgain(boolean flag) {
        showAgain = flag;
        save();
    }

    /** The alert volume (setting "volumeLevel"): 0 loud, 1 quiet, 2 silent, 3 vibration only. */
    public int getVolumeLevel() {
        return Settings.getInstance().getInt("volumeLevel", 0);
    }

    /** Whether an account has open chats. */
    public boolean hasConversations() {
        for (int i = 0; i < accountCount; i++) {
            if (ChatManager.getChatCount(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /** The plain home: the strip of account icons, when there are several accounts. */
    public CommunityBar getHomeScreen() {
        return accountCount > 1 ? new CommunityBar() : null;
    }

    public long getLastBillingCheck() {
        return lastBillingCheck;
    }

    public void setLastBillingCheck(long time) {
        lastBillingCheck = time;
    }

    private void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore("appstate", true);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    lastBillingCheck = in.readLong();
                    apnAlertShown = in.readBoolean();
                    showAgain = in.readBoolean();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            Log.logException(this, e, "cannot read the application state");
        }
    }

    /** Writes the application state to the record store "appstate". */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(lastBillingCheck);
            out.writeBoolean(apnAlertShown);
            out.writeBoolean(showAgain);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("appstate", true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            Log.logException(this, e, "cannot save the application state");
        }
    }
}
