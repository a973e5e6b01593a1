/*
 * Opens screens as a Task and builds screen objects from a numeric screen type. run passes the
 * stored id, type and params to AppContext: with id -1 it calls openNew, otherwise it calls open
 * and then setMode with the stored delay. createScreen maps each screen type to a new screen
 * object or a shared instance, reading optional values from the params table, and returns null for
 * unlisted types and for some cases whose params are absent or unusable. Some cases also act on
 * shared state before returning: they set the active id, show or dismiss dialogs, or update
 * GalleryController and the FileTypes back screen.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Screen opener class
 */
public final class ScreenTask extends Task {
    /**
     * Screen type handed to AppContext when run executes.
     */
    private int type;

    /**
     * Screen id; -1 makes run open a new screen instead of opening and setting the mode for a
     * given id.
     */
    private int id;

    /**
     * Optional values forwarded to AppContext; may be null.
     */
    private Hashtable params;

    /**
     * Passed to AppContext.setMode after open, and only when id is not -1.
     */
    private int delay;

    /**
     * Leaves id and type at 0, params null and delay 0.
     */
    public ScreenTask() {
        super(false);
    }

    /**
     * Same as the three-argument form with no params.
     */
    public ScreenTask(int id, int type) {
        this(id, type, null);
    }

    public ScreenTask(int id, int type, Hashtable params) {
        super(false);
        this.type = type;
        this.id = id;
        this.params = params;
        // Delay starts at 0; setDelay must be called before run for it to take effect.
        this.delay = 0;
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final void run() {
        // -1 means that no screen id was given
        if (id == -1) {
            AppContext.getInstance().openNew(type, params, 1);
        } else {
            // open is called before setMode, so the mode and delay apply to the screen just opened
            // for this id.
            AppContext.getInstance().open(id, type, params);
            AppContext.getInstance().setMode(id, delay);
        }
    }

    /**
     * Returns null for screen types without a case, such as 21, 26 and 43, and for cases that
     * build nothing from the given params. Values read from params are cast directly, so a key
     * that is present must hold the expected type.
     */
    public final Displayable2 createScreen(int id, int screenType, Hashtable params) {
        BaseScreen screen = null;
        String messageText = "";
        String title = "";
        int progMode = 0;
        Command2 cmdLine = null;
        switch (screenType) {
            case 1: {
                screen = new MessageScreen(id, Strings.get(Strings.INFO_TITLE), Strings
                        .get(Strings.INFO_TEXT), false);
                break;
            }
            // The seamless confirmation appears only when both settings are true; otherwise a
            // sign-in screen is built, and non-null params must carry a Boolean under
            // "termsAccepted".
            case 2: {
                boolean isSeamlessEnabled = Settings.getInstance().getBoolean(
                        id, "enableSeamlessLogin", false);
                boolean isSeamlessLogin = Settings.getInstance().getBoolean(id,
                        "seamlessLogin", false);
                if (isSeamlessEnabled && isSeamlessLogin) {
                    // The confirmation offers two entries: one posts the seamless-login event and
                    // the other runs user action 26.
                    EventTask seamlessLogin = new EventTask("SEAMLESS_LOGIN");
                    Command2 seamlessCommands = new Command2(new MenuEntry(Strings.get(id,
                            Strings.SEAMLESS_LOGIN_LABEL), seamlessLogin), new MenuEntry(Strings.get(id,
                            Strings.EXIT_LABEL), new UserAction(id, 26)));

                    screen = new ConfirmScreen(id, "", Strings.get(id,
                            Strings.SEAMLESS_LOGIN_TEXT), seamlessCommands, true,
                            2);
                } else {
                    if (params != null) {
                        boolean termsAccepted = ((Boolean) params
                                .get("termsAccepted"))
                                .booleanValue();
                        screen = new SignInScreen(id, termsAccepted, true);
                    } else {
                        screen = new SignInScreen(id);
                    }
                }
                break;
            }
            case 3: {
                // Without params no license screen is built and null is returned; with params,
                // "backToSignInScreen" must hold a Boolean.
                if (params != null) {
                    boolean needBackScreen = ((Boolean) params
                            .get("backToSignInScreen"))
                            .booleanValue();
                    screen = new MessageScreen(id, Strings.get(id, Strings.LICENSE_TITLE),
                            Strings.get(id, Strings.LICENSE_TEXT), needBackScreen);
                }
                break;
            }
            case 4: {
                // Without params the alert gets empty text, progress mode 0 and no command line;
                // with params, "progressMode" must hold an Integer.
                if (params != null) {
                    messageText = (String) params.get("messageText");
                    progMode = ((Integer) params.get("progressMode")).intValue();
                    cmdLine = (Command2) params.get("commandLine");
                }
                screen = new AlertScreen(id, messageText, progMode, cmdLine);
                break;
            }
            case 5: {
                // Uses the shared contact list for this id instead of a new object.
                screen = ContactList2.getInstance(id);
                break;
            }
            case 6: {
                // Without params the failure is logged and null is returned.
                if (params != null) {
                    Contact2 contact = (Contact2) params.get("contact");
                    screen = new ConversationScreen(id, contact);
                } else {
                    Log.log("No contact found while trying to open conversation",
                            5);
                }
                break;
            }
            case 7: {
                screen = new PromptScreen(id,
                        PromptScreen.ADD_CONTACT_PROMPT);
                break;
            }
            case 8: {
                screen = new PromptScreen(id,
                        PromptScreen.SEND_MESSAGE_PROMPT);
                break;
            }
            case 9: {
                screen = new MainScreen(id);
                break;
            }
            case 10: {
                screen = new InboxScreen(id);
                break;
            }
            case 11: {
                // Without params the confirm screen gets an empty title and text and no command
                // line.
                if (params != null) {
                    messageText = (String) params.get("messageText");
                    title = (String) params.get("messageTitle");
                    cmdLine = (Command2) params.get("commandLine");
                }
                screen = new ConfirmScreen(id, title, messageText, cmdLine,
                        false);
                break;
            }
            case 12: {
                if (params != null) {
                    messageText = (String) params.get("text");
                }
                screen = new PromptScreen(id, PromptScreen.STATUS_TEXT_PROMPT,
                        messageText);
                break;
            }
            case 13: {
                // params must be non-null here and hold the contact; there is no fallback.
                Contact2 contact = (Contact2) params.get("contact");
                screen = new ContactDetailsScreen(id, contact,
                        "About.png");
                break;
            }
            case 14: {
                // The nick index stays -1 when no params are given; with params, "index" must hold
                // an Integer.
                int index = -1;
                if (params != null) {
                    messageText = (String) params.get("text");
                    index = ((Integer) params
                            .get("index")).intValue();
                }
                screen = new PromptScreen(id, PromptScreen.GET_NICK_PROMPT,
                        messageText, index);
                break;
            }
            case 15: {
                // The active id is changed only for a real id, and a popup for this id is
                // dismissed only when the params contain "isPopup".
                if (id != -1) {
                    AppContext.setActiveId(id);
                }
                if (params != null && params.get("isPopup") != null) {
                    Dialogs.getInstance().dismiss(id);
                }
                screen = new OnlineScreen(id, params);
                break;
            }
            case 16: {
                title = Strings.get(id, Strings.ALERT_TITLE);
                int previousScreenID = -1;
                // Text and mode are optional inside params; without params the message text stays
                // empty and the mode 0.
                if (params != null) {
                    messageText = (String) params
                            .get("text");
                    if (params.get("mode") != null) {
                        progMode = ((Integer) params
                                .get("mode"))
                                .intValue();
                    }
                    Object previousId = params.get("previousScreenID");
                    if (previousId != null) {
                        previousScreenID = ((Integer) previousId)
                                .intValue();
                    }
                    // ScreenTask takes (id, type), so this back entry reopens this id with
                    // previousScreenID as the screen type.
                    cmdLine = new Command2(null, new MenuEntry(Strings
                            .get(id, Strings.BACK_LABEL), new ScreenTask(id,
                            previousScreenID)));
                }
                // With no usable previous screen id, whether params were absent or lacked the key,
                // the back entry runs user action 99 instead of reopening a screen.
                if (previousScreenID == -1) {
                    cmdLine = new Command2(null, new MenuEntry(Strings
                            .get(id, Strings.BACK_LABEL),
                            new UserAction(id, 99)));
                }
                screen = new ConfirmScreen(id, title, messageText, cmdLine,
                        false, progMode);
                break;
            }
            case 17: {
                screen = new AccountScreen(id);
                break;
            }
            case 18: {
                // params must be non-null and hold the conversation screen under "convScreen".
                screen = new ChatDetailScreen(id, (BaseScreen) params
                        .get("convScreen"));
                break;
            }
            case 19: {
                // The two connectivity alerts differ only in their text; both offer a single OK
                // entry running user action 99.
                Command2 cmdLine2 = new Command2(new MenuEntry(Strings.get(id,
                        Strings.OK_LABEL), new UserAction(id,
                        99)), null);
                screen = new ConfirmScreen(id, Strings.get(id, Strings.CONNECTION_ERROR_TITLE), Strings
                        .get(id, Strings.NO_CONNECTIVITY_TEXT), cmdLine2, true);
                break;
            }
            case 20: {
                Command2 cmdLine2 = new Command2(new MenuEntry(Strings.get(id,
                        Strings.OK_LABEL), new UserAction(id,
                        99)), null);
                screen = new ConfirmScreen(id, Strings.get(id, Strings.CONNECTION_ERROR_TITLE), Strings
                        .get(id, Strings.NO_DATA_TEXT), cmdLine2, true);
                break;
            }
            case 22: {
                // The recipient limit comes from the id's settings, defaulting to 5.
                int maxNumber = Settings.getInstance().getInt(id,
                        "maxMultipileRecepients", 5);
                screen = new RecipientScreen(id, maxNumber,
                        0, null);
                break;
            }
            case 23: {
                StoredMessage msg = null;
                if (params != null) {
                    msg = (StoredMessage) params
                            .get("message");
                }
                screen = new MessageDetailScreen(id, msg);
                break;
            }
            case 24: {
                if (params != null) {
                    messageText = (String) params.get("text");
                }
                screen = new PromptScreen(id,
                        PromptScreen.ANONYMOUS_INVITATION_PROMPT, messageText,
                        0, params);
                break;
            }
            case 25: {
                // The back screen is the current screen unless it is an alert or belongs to
                // another id, in which case AppContext's screen for this id is used.
                Displayable2 imageSelectionBackScreen = AppContext.getCurrentScreen();
                if (imageSelectionBackScreen instanceof AlertScreen
                        || imageSelectionBackScreen.screenId != id) {
                    imageSelectionBackScreen = AppContext.getInstance()
                            .getScreen(id);
                }
                FileTypes viewer = FileTypes.getInstance(id);
                boolean saveSuccess = false;
                FileTypes.setBackScreen(imageSelectionBackScreen);
                // The image bytes are saved with a source number parsed from its String form;
                // without params nothing is saved, so the result is null.
                if (params != null) {
                    String key = (String) params
                            .get("key");
                    saveSuccess = viewer
                            .save(
                                    (byte[]) params
                                            .get("imageData"),
                                    Integer
                                            .valueOf(
                                                    (String) params
                                                            .get("source"))
                                            .intValue());
                    viewer.setKey(key);
                }
                // The shared viewer is returned only after a successful save; otherwise null is
                // returned.
                if (saveSuccess) {
                        screen = viewer;
                } else {
                        screen = null;
                }
                break;
            }
            case 27: {
                screen = new ImportScreen(id);
                break;
            }
            case 28: {
                screen = new SearchForm(id, 0);
                break;
            }
            case 29: {
                screen = new SearchForm(id, 1);
                break;
            }
            case 30: {
                screen = new ContactPickerScreen(id,
                        0, params);
                break;
            }
            case 31: {
                screen = new ContactPickerScreen(id,
                        1, params);
                break;
            }
            case 32: {
                screen = new PromptScreen(id, PromptScreen.ROOM_ALIAS_PROMPT,
                        "", 0, params);
                break;
            }
            case 33: {
                screen = new PromptScreen(id,
                        PromptScreen.RENAME_CONTACT_PROMPT, "", 0,
                        params);
                break;
            }
            case 34: {
                screen = new PromptScreen(id,
                        PromptScreen.ADD_BY_NUMBER_PROMPT);
                break;
            }
            case 35: {
                screen = new PromptScreen(id,
                        PromptScreen.ADD_CONTACT_PROMPT);
                break;
            }
            case 36: {
                String entryId = (String) params.get("ID");
                screen = new RoomScreen(id, EntryRegistry.findEntry(entryId, id));
                break;
            }
            case 37: {
                String value = FilePaths.getRoot();
                // When unavailable, a dialog is shown and the provider's current screen is
                // returned instead of a new one. GalleryController is left untouched.
                if (FilePaths.ROOT.equals(value)) {
                    Hashtable alertParams = new Hashtable();
                    alertParams.put("title", Strings.get(id, Strings.UNAVAILABLE_TITLE));
                    alertParams.put("text", Strings.get(id, Strings.UNAVAILABLE_TEXT));
                    alertParams.put("cmdLine", new Command2(new MenuEntry(Strings.get(id,
                            Strings.OK_LABEL), new UserAction(id, 98)), null));
                    Dialogs.getInstance().show(id, 16, alertParams);
                    screen = GalleryController.getInstance().getScreen();
                    break;
                }
                GalleryController flow = GalleryController.getInstance();
                // The return screen is captured before the new GalleryScreen is created and
                // stored.
                flow.setScreen(AppContext.getCurrentScreen());
                // The assignment inside the cast both sets the returned screen and pushes the same
                // GalleryScreen onto the controller.
                GalleryController.getInstance().push(
                        (GalleryScreen) (screen = new GalleryScreen(id, FilePaths.getRoot())));
                break;
            }
            case 38: {
                // Uses the invitation limit setting and mode 1, while the next case uses the
                // recipient limit setting and mode 2; both default to 5.
                screen = new RecipientScreen(id, Settings.getInstance().getInt(id,
                        "maxInvitationsNumber", 5), 1, params);
                break;
            }
            case 39: {
                screen = new RecipientScreen(id, Settings.getInstance().getInt(id,
                        "maxMultipileRecepients", 5), 2, params);
                break;
            }
            case 40: {
                String defaultText = Strings.get(id, Strings.DEFAULT_PROMPT_TEXT);
                // Without params any dialog for this id is dismissed before the prompt is built.
                if (params == null) {
                    Dialogs.getInstance().dismiss(id);
                }
                screen = new PromptScreen(id, PromptScreen.PUBLIC_IDENTITY_PROMPT,
                        defaultText, 0, params);
                break;
            }
            case 41: {
                screen = new PromptScreen(id, PromptScreen.PARAMS_PROMPT,
                        "", 0, params);
                break;
            }
            case 42: {
                screen = new PromptScreen(id, PromptScreen.ADD_BY_ID_PROMPT);
                break;
            }
            case 44: {
                // The contact key is preferred; the phone number is used only when that key is
                // absent.
                if (params != null) {
                    messageText = (String) params
                            .get("contactKey");
                    if (messageText == null) {
                        messageText = (String) params
                                .get("phoneNumber");
                    }
                }
                screen = new PromptScreen(id, PromptScreen.SMS_INVITATION_PROMPT,
                        messageText);
                break;
            }
            case 45: {
                screen = new PromptScreen(id,
                        PromptScreen.AUTHORIZATION_MESSAGE_PROMPT, "", 0, params);
                break;
            }
            case 46: {
                screen = new RoomListScreen(id);
                break;
            }
            case 47: {
                if (params != null) {
                    messageText = (String) params.get("TEXT");
                }
                // The texts here are read without the id, and the single entry runs
                // ScreenActionTask 4.
                screen = new ConfirmScreen(id, Strings.get(Strings.SESSION_TERMINATION_TITLE), 
                        messageText, new Command2(new MenuEntry(Strings
                                        .get(Strings.SESSION_TERMINATION_LABEL), new ScreenActionTask(
                                        4)), null),
                                                false);
                break;
            }
            case 48: {
                // The account selection screen is built without an id.
                screen = new AccountSelectScreen();
                break;
            }
            case 49: {
                screen = new ContactPickerScreen(id,
                        2, params);
                break;
            }
            case 50: {
                screen = new NoticeScreen(id);
                break;
            }

            // Unlisted types leave screen null, which is returned.
            default:
                break;
        }
        return screen;
    }
}
