package unnamed;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

import ui.Main;

/**
 * Hands an address to the phone (MIDlet.platformRequest): a call (tel:), a text or picture message
 * (smsto:, mmsto:), an e-mail (a bare address becomes mailto:) or a web page or file (text
 * without a scheme becomes http://). When the phone must close the MIDlet to serve the request,
 * or when exitAfter is set (an upgrade download), the MIDlet exits afterwards.
 */
public final class UrlAction extends Task {
    private final String url;
    private final boolean exitAfter;
    private boolean askFirst;
    private int id = -1;

    public UrlAction(String url) {
        this(url, false);
    }

    public UrlAction(String url, boolean exitAfter) {
        super(false);
        this.url = url;
        this.exitAfter = exitAfter;
    }

    /**
     * With askFirst set, running the action first asks the user (a yes/no dialog of account id);
     * "yes" then makes the request.
     */
    public final void configure(boolean askFirst, int id) {
        this.askFirst = askFirst;
        this.id = id;
    }

    public final void run() {
        if (askFirst) {
            UrlAction confirmed = new UrlAction(url, exitAfter);
            confirmed.id = id;
            Hashtable params = new Hashtable();
            params.put("title", Strings.get(id, Strings.BROWSE_TITLE));
            params.put("text", Strings.get(id, Strings.EXTERNAL_CONFIRM_TEXT));
            params.put("cmdLine", new Command2(new MenuEntry(Strings.get(id, Strings.YES), confirmed),
                    new MenuEntry(Strings.get(id, Strings.NO), new UserAction(id, 98))));
            Dialogs.getInstance().show(id, 8, true, params);
            return;
        }
        if (id != -1) {
            Dialogs.getInstance().remove(id);
        }
        String address = toAddress(url);
        try {
            if (Main.instance.platformRequest(address) || exitAfter) {
                Main.instance.notifyDestroyed();
            }
        } catch (ConnectionNotFoundException e) {
            Log.logException(this, e, "address refused: " + address);
        }
    }

    /** Adds the scheme a message text leaves out: mailto: for an e-mail address, else http://. */
    static String toAddress(String text) {
        String address = text.trim();
        if (address.indexOf("://") > 0 || address.startsWith("tel:") || address.startsWith("smsto:")
                || address.startsWith("mmsto:") || address.startsWith("mailto:")) {
            return address;
        }
        if (address.indexOf('@') > 0) {
            return "mailto:" + address;
        }
        return "http://" + address;
    }
}
