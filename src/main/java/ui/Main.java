package ui;

import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.AppController;
import unnamed.KeyMap;
import unnamed.Settings;
import unnamed.Strings;
import unnamed.StyleManager;
import unnamed.Task;
import unnamed.UserAction;

/**
 * The MIDlet. It reads the settings and texts, creates the accounts, shows the canvas and posts
 * the start chain: UserAction -2 (splash), then the update check, the terms, the pre-login
 * billing gate, and the account selection or the home screen.
 */
public final class Main extends MIDlet {
    public static Main instance;

    /** The data of the sign-in that an account with auto sign-in starts by itself. */
    public static final String STARTUP_ARG = "startup";

    /** Whether an account name from the setting "accounts" is the given account token. */
    public static boolean matches(String name, String token) {
        return name != null && name.trim().equalsIgnoreCase(token);
    }

    /** Null-safe equality of two texts. */
    public static boolean textEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    protected void startApp() {
        if (instance != null) {
            AppController.getInstance().resume();
            return;
        }
        instance = this;
        Settings.init(this);
        Strings.getInstance().load();
        KeyMap.initialize();
        StyleManager.loadStyles();
        AppContext.init();
        AppController.getInstance().showCanvas();
        Task.post(new UserAction(-1, -2));
    }

    /** Nothing to give back while paused: the connections keep polling. */
    protected void pauseApp() {
    }

    /** The settings and accounts are saved as they change, so nothing is left to do. */
    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the application. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
