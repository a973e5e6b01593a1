package unnamed;

/**
 * The connection status shown for the accounts: one message per account (a lost connection, a
 * reconnect in progress). The first message that is set becomes ConnectionPoller.statusText.
 */
public final class Connection extends ConnectionPoller {
    private String[] messages = new String[getAccountCount()];
    private boolean allowed = true;

    public Connection() {
        super(connection);
    }

    public Connection(Connection2 listener, String message, int account) {
        super(listener);
        messages[account] = message;
        refresh();
    }

    /** Number of accounts whose status can be shown. */
    public static int getCapacity() {
        return getAccountCount();
    }

    /** Sets or (with null) clears the message of an account; true when no message is left. */
    public boolean update(int account, String message) {
        messages[account] = message;
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                return false;
            }
        }
        return true;
    }

    public void refresh() {
        statusText = "";
        for (int i = 0; allowed && i < messages.length; i++) {
            if (messages[i] != null) {
                statusText = messages[i];
                break;
            }
        }
        Log.log("Connection status: " + statusText, 4);
    }

    public void close() {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = null;
        }
        refresh();
    }

    /** A key press dismisses the account's message; true when there was one. */
    public boolean handleSoftKey(int account) {
        boolean shown = messages[account] != null;
        cancel(account);
        return shown;
    }

    public void cancel(int account) {
        messages[account] = null;
        refresh();
    }

    public void setAllowed(boolean allow) {
        allowed = allow;
        refresh();
    }

    public void poll() {
        refresh();
    }
}
