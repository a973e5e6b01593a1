package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * The application settings. A setting is looked up, in this order, among the MIDlet's properties
 * (the JAD and manifest attributes), the system properties (so "-Dkey=value" works in the
 * emulator and in tests), and the lines "key=value" of the resource /settings.txt read by load();
 * when none has it, the caller's default applies.
 * <p>
 * Accounts (communities) are numbered 0, 1, ... in the order of the setting "accounts". A value
 * for one account is written as "key.account" and overrides the global "key": with
 * "colorBackground=0xFFFFFF" and "colorBackground.1=0xE0E0FF", account 1 gets 0xE0E0FF and every
 * other account 0xFFFFFF. Account -1 always reads the global value.
 * <p>
 * The address of an account's IM server is the setting "serverURL" (per account, for example
 * "serverURL.0=http://127.0.0.1:8080/wv"); no address is built into the program.
 */
public class Settings {
    private static Settings instance;
    /** The MIDlet handed to init; null in tests. */
    static MIDlet midlet;

    /** The settings read from /settings.txt. */
    private final Hashtable loaded = new Hashtable();

    /**
     * Called by the MIDlet when it starts, so settings come from its properties, and so that the
     * update and restart helpers can use it.
     */
    public static void init(MIDlet application) {
        midlet = application;
    }

    /** The settings, with /settings.txt read on first use, before any class reads a setting. */
    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            try {
                instance.load();
            } catch (IOException e) {
                Log.logException(instance, e, "cannot read /settings.txt");
            }
        }
        return instance;
    }

    /**
     * Reads the resource /settings.txt, one "key=value" a line; lines without '=' are skipped. A
     * missing resource leaves only the MIDlet and system properties.
     */
    public void load() throws IOException {
        InputStream in = getClass().getResourceAsStream("/settings.txt");
        if (in == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int equals = line.indexOf('=');
            if (equals > 0) {
                loaded.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
            start = end + 1;
        }
    }

    public String getString(String key, String def) {
        String value = midlet != null ? midlet.getAppProperty(key) : null;
        if (value == null) {
            value = System.getProperty(key);
        }
        if (value == null) {
            value = (String) loaded.get(key);
        }
        return value != null ? value.trim() : def;
    }

    /** The account's own value ("key.account"), else the global one. */
    public String getString(int account, String key, String def) {
        if (account < 0) {
            return getString(key, def);
        }
        return getString(key + "." + account, getString(key, def));
    }

    public int getInt(String key, int def) {
        return getInt(-1, key, def);
    }

    public int getInt(int account, String key, int def) {
        String value = getString(account, key, null);
        return value == null ? def : Integer.parseInt(value);
    }

    public long getLong(String key, long def) {
        String value = getString(key, null);
        return value == null ? def : Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean def) {
        return getBoolean(-1, key, def);
    }

    /** "true" (any case) is true, any other value false. */
    public boolean getBoolean(int account, String key, boolean def) {
        String value = getString(account, key, null);
        return value == null ? def : value.equalsIgnoreCase("true");
    }

    public boolean getBool(String key, boolean def) {
        return getBoolean(-1, key, def);
    }

    public boolean getBool(int account, String key, boolean def) {
        return getBoolean(account, key, def);
    }

    public int getColor(String key, int def) {
        return getColor(-1, key, def);
    }

    /** A colour is written in hex as "0xRRGGBB" or as a decimal number. */
    public int getColor(int account, String key, int def) {
        String value = getString(account, key, null);
        if (value == null) {
            return def;
        }
        if (value.startsWith("0x") || value.startsWith("0X")) {
            return Integer.parseInt(value.substring(2), 16);
        }
        return Integer.parseInt(value);
    }

    /** All accounts the selection screen lists, a comma list such as "MSN,ICQ,AIM". */
    public static String getAccountList() {
        return getInstance().getString("accounts", "OC");
    }

    public static int getAccountCount() {
        return StringUtil.countTokens(getAccountList(), ',');
    }

    /** The accounts that can be used; all of "accounts" unless "enabledAccounts" names fewer. */
    public static String getEnabledAccounts() {
        return getInstance().getString("enabledAccounts", getAccountList());
    }

    /**
     * The number of usable accounts (communities): the names of "accounts" found in
     * "enabledAccounts", tested as the selection screen tests them.
     */
    public static int getCommunityCount() {
        String accounts = getAccountList();
        String enabled = getEnabledAccounts();
        int communities = 0;
        for (int i = 1; i <= getAccountCount(); i++) {
            if (enabled.indexOf(StringUtil.getToken(accounts, ',', i)) != -1) {
                communities++;
            }
        }
        return communities;
    }

    /**
     * The own statuses an account offers, in menu order: the comma list "statuses" of status
     * values (0 online, 1 unknown, 2 offline, 3 away, 4 busy, 5 invisible). Each entry is a
     * String[] whose element 0 is the status value. Status 2 is never offered, even when listed.
     */
    public Object[] getStatusEntries(int account) {
        String statuses = getString(account, "statuses", "0,3,4,5");
        Object[] entries = new Object[StringUtil.countTokens(statuses, ',')];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new String[] {StringUtil.getToken(statuses, ',', i + 1)};
        }
        return entries;
    }

    /** The position of a status among the offered ones (status 2 left out); 0 when not offered. */
    public static int statusToIndex(int account, int status) {
        Object[] entries = getInstance().getStatusEntries(account);
        int index = 0;
        for (int i = 0; i < entries.length; i++) {
            int value = Integer.parseInt(((String[]) entries[i])[0]);
            if (value == status) {
                return index;
            }
            if (value != 2) {
                index++;
            }
        }
        return 0;
    }

    /** The status at a position among the offered ones (status 2 left out). */
    public static int indexToStatus(int account, int index) {
        Object[] entries = getInstance().getStatusEntries(account);
        for (int i = 0; i < entries.length; i++) {
            int value = Integer.parseInt(((String[]) entries[i])[0]);
            if (value != 2 && index-- == 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * The image file of a status, "status&lt;value&gt;.png", looked up in the account's skin. Every
     * caller passes true for the flag; icons come in one size.
     */
    public String getStatusIconName(int account, int status, boolean flag) {
        return "status" + status + ".png";
    }

    /** The image file of a contact's client type, "client&lt;type&gt;.png"; null for type 0 (unknown). */
    public static String getClientTypeIconName(int account, int clientType) {
        return clientType == 0 ? null : "client" + clientType + ".png";
    }

    /** The resource folder of an account's images; -1 gives the default skin. */
    public static String getSkinPath(int account) {
        return getInstance().getString(account, "skinPath", "/");
    }

    /** The resource folder of an account's other resources (sounds); -1 gives the default. */
    public static String getResourcePath(int account) {
        return getInstance().getString(account, "resourcePath", "/");
    }

    /** The content type of the alert sounds. */
    public String getSoundType() {
        return getString("soundType", "audio/x-wav");
    }

    /** The sound of a new message. */
    public String getDefaultSound() {
        return getString("defaultSound", "message.wav");
    }

    /** The sound of a contact coming online. */
    public String getAlternateSound() {
        return getString("alternateSound", "online.wav");
    }

    /** The camera named in the locator "capture://&lt;source&gt;". */
    public static String getCaptureSource() {
        return getInstance().getString("captureSource", "video");
    }

    /** The phone model the build is set up for; empty when not set. */
    public static String getDeviceModel() {
        return getInstance().getString("deviceModel", "");
    }

    /**
     * An update is offered when "updateURL" names where to get it and "updateVersion" names a
     * version other than the running one (MIDlet-Version).
     */
    public boolean isUpdateAvailable() {
        String version = getString("updateVersion", null);
        return version != null && getString("updateURL", null) != null
                && !version.equals(getString("MIDlet-Version", ""));
    }

    /**
     * Hands the update address to the phone, which installs the new version; the MIDlet exits
     * when the phone must close it first.
     */
    public void startUpdate() {
        try {
            if (midlet.platformRequest(getString("updateURL", ""))) {
                midlet.notifyDestroyed();
            }
        } catch (ConnectionNotFoundException e) {
            Log.logException(this, e, "update address refused");
        }
    }
}
