package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

/**
 * A screen asking for one entry; its kind (the number of the screen type that opens it) says
 * what for and what OK does with the entry. Back closes it.
 * <ul>
 * <li>7 (also ScreenTask 35) add a contact by its ID, 42 the same from the add-contact menu, 34 add a
 * contact by mobile number: the request runs (UserAction 17) while the prompt stays open under
 * its progress screen, so a redirect can come back to it;</li>
 * <li>8 write to a user ID (opens the chat), 12 the own status text, 32 the name to use in a room
 * (joins it), 33 rename a contact, 40 the display name under which the own identity is
 * published, 44 the number to invite by SMS;</li>
 * <li>14, 24, 41, 45 (opened by nothing) only take the entry and close.</li>
 * </ul>
 */
public final class PromptScreen extends BaseScreen implements ActionListener, PopupScreen {
    public static final int ADD_CONTACT_PROMPT = 7;
    public static final int SEND_MESSAGE_PROMPT = 8;
    public static final int STATUS_TEXT_PROMPT = 12;
    public static final int GET_NICK_PROMPT = 14;
    public static final int ANONYMOUS_INVITATION_PROMPT = 24;
    public static final int ROOM_ALIAS_PROMPT = 32;
    public static final int RENAME_CONTACT_PROMPT = 33;
    public static final int ADD_BY_NUMBER_PROMPT = 34;
    public static final int PUBLIC_IDENTITY_PROMPT = 40;
    public static final int PARAMS_PROMPT = 41;
    public static final int ADD_BY_ID_PROMPT = 42;
    public static final int SMS_INVITATION_PROMPT = 44;
    public static final int AUTHORIZATION_MESSAGE_PROMPT = 45;

    private final int kind;
    private final Hashtable params;
    /** The entry, or null when the prompt shows a fixed text (a room name that is not editable). */
    private UsernameItem field;
    private String fixedText;

    public PromptScreen(int id, int kind) {
        this(id, kind, "", 0, null);
    }

    public PromptScreen(int id, int kind, String text) {
        this(id, kind, text, 0, null);
    }

    public PromptScreen(int id, int kind, String text, int index) {
        this(id, kind, text, index, null);
    }

    /** text is the entry's first value; index is not used by any kind. */
    public PromptScreen(int id, int kind, String text, int index, Hashtable params) {
        super(id, new Command2(new MenuEntry(Strings.get(id, Strings.OK), new EventTask("OK")),
                new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99))));
        this.kind = kind;
        this.params = params;
        String value = text != null ? text : "";
        String message = null;
        int title;
        int label = Strings.NAME_LABEL;
        int constraints = TextField.ANY;
        switch (kind) {
            case ADD_CONTACT_PROMPT:
            case ADD_BY_ID_PROMPT:
                title = kind == ADD_BY_ID_PROMPT ? Strings.ADD_BY_MESSENGER_ID : Strings.ADD_CONTACT;
                label = Strings.ID_LABEL;
                constraints = 0x40000;
                break;
            case ADD_BY_NUMBER_PROMPT:
                title = Strings.ADD_BY_MOBILE_NUMBER;
                label = Strings.MSISDN_LABEL;
                constraints = TextField.PHONENUMBER;
                break;
            case SEND_MESSAGE_PROMPT:
                title = Strings.SEND_MESSAGE_TO;
                label = Strings.ID_LABEL;
                constraints = 0x40000;
                break;
            case STATUS_TEXT_PROMPT:
                title = Strings.CHANGE_STATUS_TEXT;
                label = Strings.STATUS_LABEL;
                break;
            case ROOM_ALIAS_PROMPT: {
                title = Strings.JOIN;
                message = (String) params.get("text");
                String alias = AppContext.getStore(id).getChatAlias();
                value = alias != null ? alias : "";
                Boolean editable = (Boolean) params.get("isAliasEditable");
                if (editable != null && !editable.booleanValue()) {
                    fixedText = value;
                }
                break;
            }
            case RENAME_CONTACT_PROMPT:
                title = Strings.RENAME_CONTACT;
                value = ((Contact2) params.get("contact")).getDisplayName();
                break;
            case PUBLIC_IDENTITY_PROMPT:
                title = Strings.PUBLIC_IDENTITY;
                label = Strings.DISPLAY_NAME;
                if (params != null && params.get("displayName") != null) {
                    value = (String) params.get("displayName");
                }
                break;
            case SMS_INVITATION_PROMPT: {
                title = Strings.SEND_SMS;
                label = Strings.MSISDN_LABEL;
                constraints = TextField.PHONENUMBER;
                // A contact key gives way to the contact's mobile number.
                Contact2 contact = AppContext.getStore(id).getItemByKey(value);
                if (contact != null && contact.getMobileNumber() != null) {
                    value = contact.getMobileNumber();
                }
                break;
            }
            default:
                title = Strings.TITLE;
                break;
        }
        String titleText = Strings.get(id, title);
        if (params != null && params.get("title") != null) {
            titleText = (String) params.get("title");
        }
        RichTextView view = MessageScreen.showText(this, titleText, message != null ? message : "");
        if (fixedText != null) {
            view.setText(message != null ? message + "\n" + fixedText : fixedText);
        } else {
            field = new UsernameItem(id, constraints, Settings.getInstance().getInt(id, "usernameCapacity", 64),
                    value, Strings.get(id, label) + ":", "", 0);
            body.setItems(message != null ? new Component[] {view, field} : new Component[] {field});
        }
    }

    public int getKind() {
        return kind;
    }

    public void onCommand(Object event) {
        if (!"OK".equals(event)) {
            return;
        }
        AppController.getInstance().commitInput();
        String text = field != null ? field.getText().trim() : fixedText;
        AppContext navigator = AppContext.getInstance();
        PreferenceStore store = AppContext.getStore(screenId);
        switch (kind) {
            case ADD_CONTACT_PROMPT:
            case ADD_BY_ID_PROMPT:
            case ADD_BY_NUMBER_PROMPT: {
                Contact2 contact = new Contact2();
                contact.id = text;
                if (kind == ADD_BY_NUMBER_PROMPT) {
                    contact.mobileNumber = text;
                }
                Task.execute(new UserAction(screenId, 17, contact));
                return;
            }
            case SEND_MESSAGE_PROMPT:
                if (text.length() == 0) {
                    return;
                }
                navigator.removeScreen(screenId);
                Task.execute(new UserAction(screenId, 10, ChatManager.getContact(text, screenId)));
                return;
            case STATUS_TEXT_PROMPT:
                store.setOwnStatus(store.getOwnContact().getStatus(), text);
                break;
            case ROOM_ALIAS_PROMPT: {
                Hashtable answer = new Hashtable();
                answer.put("roomKey", params.get("roomKey"));
                answer.put("alias", text);
                navigator.removeScreen(screenId);
                Task.execute(new UserAction(screenId, 57, answer));
                return;
            }
            case RENAME_CONTACT_PROMPT:
                store.renameContact(((Contact2) params.get("contact")).getId(), text);
                break;
            case PUBLIC_IDENTITY_PROMPT:
                store.publishAlias(text, true);
                break;
            case SMS_INVITATION_PROMPT:
                navigator.removeScreen(screenId);
                Task.execute(new UserAction(screenId, 50, text));
                return;
            default:
                break;
        }
        navigator.removeScreen(screenId);
    }
}
