/*
 * Maps int text ids to the interface strings held in the bundled UTF-8 resource /strings.txt. The
 * first lookup through get, or an explicit getInstance().load(), reads the whole resource into the
 * static texts array. After that, every lookup is a bounds-checked array read. The context and
 * language overloads all come down to get(id), and format and getStatusText build on it. The
 * private fill helper inserts "$1"/"$2" arguments into texts and turns escaped "\n" pairs into
 * newlines while loading.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The texts of the user interface, by int id. The English table is the jar resource
 * /strings.txt, one NAME=text line per id, in the order of the constants below: the value of
 * each constant is the place of its line. Texts are read once by getInstance().load(), or on the
 * first lookup when nothing has loaded them yet.
 * <p>
 * The context argument of the lookups is a community id, or -1 for the global texts. All
 * communities share the one table, so the context picks nothing. An id outside the table gives
 * the empty string.
 */
public final class Strings {

    /**
     * Ids count only the lines that load keeps, so id 0 is the first non-empty line of the
     * resource that does not start with '#'. Comment or blank lines before it do not shift the
     * numbering.
     */
    public static final int ABOUT = 0;
    public static final int ACCEPT = 1;
    public static final int ACCEPT_TERMS = 2;
    public static final int ACCOUNTS = 3;
    public static final int ACCOUNT_DISABLED_LABEL = 4;
    public static final int ADD = 5;
    public static final int ADD_BY_MESSENGER_ID = 6;
    public static final int ADD_BY_MOBILE_NUMBER = 7;
    public static final int ADD_CONTACT = 8;
    public static final int ADD_CONTACTS_PROGRESS = 9;
    public static final int ADD_CONTACT_PROGRESS = 10;
    public static final int ADD_ENTRY = 11;
    public static final int ADD_GROUP_PROGRESS = 12;
    public static final int ADD_TO_CONTACTS = 13;
    public static final int AIM_NAME = 14;
    public static final int ALERT_TITLE = 15;
    public static final int ALLOW = 16;
    public static final int AND = 17;
    public static final int APP_NAME = 18;
    public static final int APP_TITLE = 19;
    public static final int AUTH_REQUEST_TEXT = 20;
    public static final int AUTO_SIGN_IN = 21;
    public static final int AVATAR_PROGRESS = 22;
    public static final int BACK = 23;
    public static final int BACK_LABEL = 24;
    public static final int BILLING_COMMAND = 25;
    public static final int BILLING_ERROR_TEXT = 26;
    public static final int BILLING_TITLE = 27;
    public static final int BLOCK = 28;
    public static final int BLOCKED_CONTACTS = 29;
    public static final int BLOCKED_PICTURE_TEXT = 30;
    public static final int BLOCK_AND_DELETE = 31;
    public static final int BLOCK_AND_REMOVE_TITLE = 32;
    public static final int BLOCK_CONTACT_TITLE = 33;
    public static final int BLOCK_VERB = 34;
    public static final int BROWSE_TITLE = 35;
    public static final int BUTTON_BACK = 36;
    public static final int BUTTON_DECLINE = 37;
    public static final int BUTTON_NO = 38;
    public static final int BUTTON_YES = 39;
    public static final int CALL = 40;
    public static final int CALL_TITLE = 41;
    public static final int CAMERA_DELAY_TEXT = 42;
    public static final int CAMERA_ERROR = 43;
    public static final int CANCEL = 44;
    public static final int CANCEL_LABEL = 45;
    public static final int CANCEL_PENDING_PROGRESS = 46;
    public static final int CAPTURE_ERROR = 47;
    public static final int CAPTURE_FAILED = 48;
    public static final int CAPTURE_PICTURE = 49;
    public static final int CHANGE_STATUS_TEXT = 50;
    public static final int CHAT = 51;
    public static final int CHAT_HISTORY = 52;
    public static final int CHAT_LIMIT_TEXT = 53;
    public static final int CHAT_UNAVAILABLE = 54;
    public static final int CHAT_UNAVAILABLE_TEXT = 55;
    public static final int CLEAR_CHATS_TEXT = 56;
    public static final int CLEAR_CHATS_TITLE = 57;
    public static final int CLIENT_TYPE_LABEL = 58;
    public static final int CLOSE = 59;
    public static final int CLOSE_CHATS_PROGRESS = 60;
    public static final int CLOSE_CHATS_TEXT = 61;
    public static final int CLOSE_CHATS_TITLE = 62;
    public static final int COMMUNITY_BILLING_TITLE = 63;
    public static final int COMMUNITY_PROGRESS_TEXT = 64;
    public static final int CONFIRM = 65;
    public static final int CONFIRM_QUESTION = 66;
    public static final int CONNECTION_ERROR_TITLE = 67;
    public static final int CONTACT_INFO = 68;
    public static final int CONTACT_OPTIONS = 69;
    public static final int DECLINE_REQUEST = 70;
    public static final int DEFAULT_ACTION = 71;
    public static final int DEFAULT_PROMPT_TEXT = 72;
    public static final int DETAILS_COMMAND = 73;
    public static final int DETAILS_TITLE = 74;
    public static final int DISABLE = 75;
    public static final int DISABLE_T9 = 76;
    public static final int DISCARD = 77;
    public static final int DISPLAY_NAME = 78;
    public static final int DOMAIN = 79;
    public static final int EDIT = 80;
    public static final int EDIT_NAME_TITLE = 81;
    public static final int EMOTICONS_TITLE = 82;
    public static final int EMPTY_FILE_NAME = 83;
    public static final int EMPTY_ID_ERROR = 84;
    public static final int EMPTY_SEARCH_TEXT = 85;
    public static final int EMPTY_SEARCH_TITLE = 86;
    public static final int ENABLE = 87;
    public static final int ENABLE_T9 = 88;
    public static final int ERROR_COMMAND = 89;
    public static final int ERROR_TITLE = 90;
    public static final int EXIT = 91;
    public static final int EXIT_LABEL = 92;
    public static final int EXTERNAL_CONFIRM_TEXT = 93;
    public static final int FIELD_REQUIRED = 94;
    public static final int FILE_EXISTS = 95;
    public static final int FIRST_ENTRY_LABEL = 96;
    public static final int FIRST_NAME = 97;
    public static final int FORMAT_EXTRA_INFO = 98;
    public static final int FROM_LIST = 99;
    public static final int FULL_USERNAME = 100;
    public static final int HELP = 101;
    public static final int HELP_TEXT_ADD = 102;
    public static final int HELP_TEXT_MAIN = 103;
    public static final int HELP_TEXT_USER = 104;
    public static final int ICQ_NAME = 105;
    public static final int ID_LABEL = 106;
    public static final int IGNORE = 107;
    public static final int IMPORT_ADDRESS_BOOK = 108;
    public static final int INFO_TEXT = 109;
    public static final int INFO_TITLE = 110;
    public static final int INPUT_HINT = 111;
    public static final int INSERT_SMILEY = 112;
    public static final int ITEM_STATE_PROGRESS = 113;
    public static final int JOIN = 114;
    public static final int JOINED_ROOMS = 115;
    public static final int LABEL_MENU = 116;
    public static final int LAST_NAME = 117;
    public static final int LEFT_SOFT_KEY_LABEL = 118;
    public static final int LICENSE_TEXT = 119;
    public static final int LICENSE_TITLE = 120;
    public static final int MAIN_TITLE = 121;
    public static final int MENU = 122;
    public static final int MMS_TITLE = 123;
    public static final int MSISDN_LABEL = 124;
    public static final int MSN_NAME = 125;
    public static final int NAME_LABEL = 126;
    public static final int NEW_SEARCH = 127;
    public static final int NO = 128;
    public static final int NOTE_PREFIX = 129;
    public static final int NOTE_SUFFIX = 130;
    public static final int NOTICE_TITLE = 131;
    public static final int NO_CONNECTIVITY_TEXT = 132;
    public static final int NO_CONTACTS = 133;
    public static final int NO_CONTACTS_SELECTED = 134;
    public static final int NO_DATA_TEXT = 135;
    public static final int NO_SEARCH_RESULTS = 136;
    public static final int NO_STORAGE = 137;
    public static final int NO_VISIBLE_CONTACTS = 138;
    public static final int OC_NAME = 139;
    public static final int OK = 140;
    public static final int OK_LABEL = 141;
    public static final int OPEN_CONVERSATIONS = 142;
    public static final int OPEN_LINK = 143;
    public static final int OWN_DETAILS_TITLE = 144;
    public static final int PASSWORD = 145;
    public static final int PASSWORD_HINT = 146;
    public static final int PASSWORD_TOO_SHORT = 147;
    public static final int PAUSED_TITLE = 148;
    public static final int PENDING_TEXT = 149;
    public static final int PENDING_TITLE = 150;
    public static final int PREVIEW_TITLE = 151;
    public static final int PRIVATE_CHATS = 152;
    public static final int PROFILE = 153;
    public static final int PROGRESS_PREFIX = 154;
    public static final int PROGRESS_TEXT = 155;
    public static final int PROGRESS_TEXT_PLAIN = 156;
    public static final int PUBLIC_CHAT = 157;
    public static final int PUBLIC_IDENTITY = 158;
    public static final int PUBLIC_ID_LABEL = 159;
    public static final int PUBLIC_ROOMS = 160;
    public static final int QUICK_TEXT = 161;
    public static final int RECONNECT_PROGRESS = 162;
    public static final int REJECT = 163;
    public static final int REMOVE_CONTACT_PROGRESS = 164;
    public static final int REMOVE_CONTACT_TITLE = 165;
    public static final int REMOVE_VERB = 166;
    public static final int RENAME_CONTACT = 167;
    public static final int RIGHT_SOFT_KEY_LABEL = 168;
    public static final int ROOM_NAME = 169;
    public static final int ROOM_TOPIC = 170;
    public static final int SAVE_CONTACT_BLOCK_PROGRESS = 171;
    public static final int SAVE_CONTACT_PROGRESS = 172;
    public static final int SAVE_FAILED = 173;
    public static final int SAVE_PASSWORD = 174;
    public static final int SAVE_PICTURE_TITLE = 175;
    public static final int SCREEN_ID_CONTACT = 176;
    public static final int SCREEN_ID_GROUP = 177;
    public static final int SCREEN_ID_MAIN = 178;
    public static final int SCREEN_INPUT_HINT = 179;
    public static final int SEAMLESS_LOGIN_LABEL = 180;
    public static final int SEAMLESS_LOGIN_TEXT = 181;
    public static final int SEARCH = 182;
    public static final int SEARCH_CONTACTS = 183;
    public static final int SEARCH_ROOMS = 184;
    public static final int SEARCH_ROOM_TITLE = 185;
    public static final int SEARCH_USER_TITLE = 186;
    public static final int SECONDARY_ID_LABEL = 187;
    public static final int SECOND_ENTRY_LABEL = 188;
    public static final int SELECT = 189;
    public static final int SENDING_PICTURE = 190;
    public static final int SEND_BUSY = 191;
    public static final int SEND_MESSAGE_TO = 192;
    public static final int SEND_MESSAGE_TO_MANY = 193;
    public static final int SEND_MMS = 194;
    public static final int SEND_PICTURE = 195;
    public static final int SEND_SMS = 196;
    public static final int SERVER_SAVE_BLOCK_PROGRESS = 197;
    public static final int SERVER_SAVE_PROGRESS = 198;
    public static final int SESSION_TERMINATION_LABEL = 199;
    public static final int SESSION_TERMINATION_TITLE = 200;
    public static final int SETTINGS = 201;
    public static final int SIGN_IN = 202;
    public static final int SMS_TITLE = 203;
    public static final int START_CHAT = 204;
    public static final int STATE_LOGIN_FAILED = 205;
    public static final int STATE_NONE = 206;
    public static final int STATE_RECEIVING = 207;
    public static final int STATE_SENDING = 208;
    public static final int STATUS = 209;
    public static final int STATUS_LABEL = 210;
    public static final int STRANGER_DETAILS_TITLE = 211;
    public static final int TERMS_LINK = 212;
    public static final int TEXT_ADDED_SUFFIX = 213;
    public static final int TEXT_BLOCKED_PERMANENT = 214;
    public static final int TEXT_BLOCKED_SUFFIX = 215;
    public static final int TEXT_CONTACT_ADDED = 216;
    public static final int TEXT_COUNT_SUFFIX = 217;
    public static final int TEXT_DOWNLOAD_ERROR = 218;
    public static final int TEXT_DOWNLOAD_FAILED = 219;
    public static final int TEXT_ERROR_55 = 220;
    public static final int TEXT_ERROR_8 = 221;
    public static final int TEXT_EXTRA_INFO = 222;
    public static final int TEXT_IMPORT_ADDRESS_BOOK = 223;
    public static final int TEXT_INVITATION = 224;
    public static final int TEXT_LARGE_FILE = 225;
    public static final int TEXT_MAX_CONTACTS = 226;
    public static final int TEXT_NOT_ALLOWED = 227;
    public static final int TEXT_NO_RESULTS = 228;
    public static final int TEXT_NO_RESULTS_A = 229;
    public static final int TEXT_NO_RESULTS_B = 230;
    public static final int TEXT_NO_RESULTS_C = 231;
    public static final int TEXT_PROCESSING = 232;
    public static final int TEXT_REMOVED_SUFFIX = 233;
    public static final int TEXT_ROOM_ALIAS = 234;
    public static final int TEXT_ROOM_CLOSED = 235;
    public static final int TEXT_SERVER_CLOSED = 236;
    public static final int TEXT_STATUS_PREFIX = 237;
    public static final int TEXT_UNBLOCKED_PERMANENT = 238;
    public static final int TEXT_UNBLOCKED_SUFFIX = 239;
    public static final int TEXT_UPGRADE_AVAILABLE = 240;
    public static final int TEXT_UPGRADE_MANUAL = 241;
    public static final int TEXT_UPGRADE_SELF = 242;
    public static final int TITLE = 243;
    public static final int TITLE_BLOCKED = 244;
    public static final int TITLE_CONTACT = 245;
    public static final int TITLE_CONTACT_REMOVED = 246;
    public static final int TITLE_INVITATION = 247;
    public static final int TITLE_MAX_CONTACTS = 248;
    public static final int TITLE_UNBLOCKED = 249;
    public static final int TITLE_UNBLOCKED_PERMANENT = 250;
    public static final int TITLE_UPGRADE = 251;
    public static final int TYPE_LABEL = 252;
    public static final int UNAVAILABLE_TEXT = 253;
    public static final int UNAVAILABLE_TITLE = 254;
    public static final int UNREAD_MESSAGES = 255;
    public static final int UPDATE_INFO = 256;
    public static final int UPDATE_PROGRESS = 257;
    public static final int USERNAME = 258;
    public static final int USERNAME_HINT = 259;
    public static final int USERNAME_TOO_SHORT = 260;
    public static final int USER_INFO = 261;
    public static final int USER_OPTIONS = 262;
    public static final int VERSION = 263;
    public static final int VIEW = 264;
    public static final int VIEW_PICTURES = 265;
    public static final int WITHDRAW_REQUEST = 266;
    public static final int WRITE_EMAIL = 267;
    public static final int YAHOO_NAME = 268;
    public static final int YES = 269;
    public static final int addContactLabel = 270;
    public static final int anonymousName = 271;
    public static final int attachLabel = 272;
    public static final int backLabel = 273;
    public static final int blockContactLabel = 274;
    public static final int blockLabel = 275;
    public static final int blockNoDeleteLabel = 276;
    public static final int blockedMessage = 277;
    public static final int callLabel = 278;
    public static final int cameraDelayPrefix = 279;
    public static final int cameraErrorMessage = 280;
    public static final int contactSuffix = 281;
    public static final int emoticonLabel = 282;
    public static final int endLabel = 283;
    public static final int errorTitle = 284;
    public static final int lastTimeFormat = 285;
    public static final int mediaLabel = 286;
    public static final int offlineMessage = 287;
    public static final int optionsLabel = 288;
    public static final int quickTextLabel = 289;
    public static final int sendFailedMessage = 290;
    public static final int sendLabel = 291;
    public static final int sendPictureLabel = 292;
    public static final int showAgainLabel = 293;
    public static final int textActivatedLabel = 294;
    public static final int totalOnlyGroupFirst = 295;
    public static final int totalOnlyGroupSecond = 296;
    /**
     * The named ids run without a gap from 0 to 297. The setting texts follow directly at 298.
     */
    public static final int totalOnlyGroupThird = 297;

    /** The first of SETTING_COUNT texts that give the default string settings of a community. */
    public static final int SETTING_KEY_BASE = 298;
    /**
     * With the base 298 and five entries, the setting texts take ids 298 to 302. This ends just
     * before STATUS_NAMES at 303.
     */
    public static final int SETTING_COUNT = 5;

    /** The id of the name of status 0; status s is named by id STATUS_NAMES + s. */
    private static final int STATUS_NAMES = 303;

    /**
     * Ids 304 to 308 have no constant of their own. They can only be reached as STATUS_NAMES plus
     * 1 to 5 through getStatusText, so the named ids resume here at 309.
     */
    public static final int AUTH_REQUEST_NOTICE = 309;
    public static final int APN_ALERT_TEXT = 310;
    public static final int INVITE_TO_ROOM = 311;
    public static final int LEAVE_ROOM = 312;
    public static final int NO_CONNECTION_TEXT = 313;

    /**
     * Created eagerly when the class initialises. Its only job is to give load() a receiver; the
     * table it fills is static.
     */
    private static final Strings instance = new Strings();

    /**
     * Null until load() finishes. load() replaces the whole array in one assignment, so readers
     * see either no table or a complete one.
     */
    private static String[] texts;

    /**
     * Private, so the eager instance above is the only one.
     */
    private Strings() {
    }

    public static Strings getInstance() {
        return instance;
    }

    /**
     * Reads the table from the resource. Comment lines ('#') and empty lines are skipped, the
     * rest count as texts in order, each taken after the first '='. A read error leaves the texts
     * read before it.
     */
    public void load() {
        // Collects the kept texts in resource order. The index of each element becomes its id.
        Vector<String> lines = new Vector<String>();
        try {
            // The resource path starts with '/', so it is looked up from the root of the jar
            // rather than relative to the package.
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            // The whole resource is gathered into memory before decoding. This keeps a multi-byte
            // UTF-8 character that straddles two 1024-byte reads from being split.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                // The last line may lack a trailing newline. In that case it runs to the end of
                // the string.
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // If the resource ends with '\n', start then equals the length and the loop stops.
                // No extra empty line is produced.
                start = end + 1;
                // Skipped lines take no id. Only lines that are non-empty and do not start with
                // '#' advance the numbering.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    // If a line has no '=', indexOf gives -1 and the +1 makes it 0, so the whole
                    // line is kept. "OK=Ok" yields "Ok", and "A=b=c" yields "b=c", because only
                    // the first '=' splits.
                    String text = line.substring(line.indexOf('=') + 1);
                    // fill replaces only the first match, so the loop repeats until no
                    // two-character backslash-n sequence is left. "a\nb\nc" needs two passes and
                    // ends with two real newlines.
                    while (text.indexOf("\\n") != -1) {
                        text = fill(text, "\\n", "\n");
                    }
                    lines.addElement(text);
                }
            }
        } catch (IOException e) {
        }
        // Copying into a fresh array and assigning texts last publishes the table in one step. If
        // an IOException cut reading short after, say, 100 texts, ids 100 and up give "".
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        texts = table;
    }

    /**
     * Loads lazily: a caller that never invoked load() still gets texts on its first lookup.
     */
    public static String get(int id) {
        if (texts == null) {
            instance.load();
        }
        // Negative ids and ids at or past the table length give "" rather than an exception. With
        // 314 texts, id 314 gives "".
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * The context is ignored, because all communities share the single table.
     */
    public static String get(int context, int id) {
        return get(id);
    }

    /**
     * Same as get(context, id), under the name that other callers use.
     */
    public static String getString(int context, int id) {
        return get(context, id);
    }

    /** The language is that of the phone; only the English table ships. */
    public static String getString(String language, int id) {
        return get(id);
    }

    /** The text with "$1" replaced by the argument. */
    public static String format(int context, int id, String first) {
        return fill(get(context, id), "$1", first);
    }

    /** The text with "$1" and "$2" replaced by the arguments. */
    public static String format(int context, int id, String first, String second) {
        return fill(format(context, id, first), "$2", second);
    }

    /**
     * The name of a presence status value, as used by Settings.getStatusEntries. The flag comes
     * from the callers (label or inline use); both get the same name.
     */
    public static String getStatusText(int context, int status, boolean label) {
        return get(context, STATUS_NAMES + status);
    }

    /** Replaces the first occurrence of mark, if any. */
    private static String fill(String text, String mark, String value) {
        int at = text.indexOf(mark);
        return at == -1 ? text : text.substring(0, at) + value + text.substring(at + mark.length());
    }
}
