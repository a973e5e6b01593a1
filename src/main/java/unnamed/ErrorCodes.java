package unnamed;

/**
 * Result codes of the session that the screens treat apart, and the texts of error codes.
 */
public final class ErrorCodes {
    /** A contact could not be added because the contact list is full. */
    public static final int MAX_CONTACTS_ERROR = 754;
    /** A login refused because the user is unknown; its dialog gets the extra information text. */
    public static final int EXTRA_INFO_CODE = 531;

    /**
     * The text of an error code, shown in a conversation: the setting "errorText&lt;code&gt;" (per
     * account), else "Error (code: &lt;code&gt;)".
     */
    public static String getMessage(int code, int account) {
        return Settings.getInstance().getString(account, "errorText" + code, "Error (code: " + code + ")");
    }
}
