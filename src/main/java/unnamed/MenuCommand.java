/*
 * Builds the option menus an account shows, choosing each menu's layout from the numeric menu type
 * given at construction, and shows it when run as a Task. run calls buildMenu and passes any
 * non-null result to AppController.showMenu. Many items wrap another MenuCommand, so choosing one
 * opens a nested menu. Static per-account Vectors carry item lists between calls: type 4 fills the
 * add-contact list that type 6 reads, getContactItems or a search fills the list that types 15 and
 * 17 show, and type 16 rebuilds the own-status list before showing it. Status items are built once
 * per account and then reused.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance is one menu request: menuType picks the layout, accountId picks whose settings,
 * strings, store and cached lists are used, and data carries per-type input such as a contact, a
 * params Hashtable, a text or a prebuilt menu.
 */
public final class MenuCommand extends Task {
    private int menuType;
    private Object data;
    private int accountId;
    // Per-account item lists, indexed by account id
    private static Vector[] contactItems = new Vector[AppContext.accountCount];
    /**
     * Built lazily by getStatusItems and kept; nothing here resets it, so later calls return the
     * same Vector. Like the other arrays it is sized by AppContext.accountCount when the class
     * loads, so accountId must lie in 0..accountCount-1.
     */
    private static Vector[] statusItems = new Vector[AppContext.accountCount];
    /**
     * Replaced on every buildOwnItems call and read by buildOwnMenu and getOwnItemLabel.
     */
    private static Vector[] ownItems = new Vector[AppContext.accountCount];
    /**
     * Filled only by a type 4 build in add-menu mode and read later by the type 6 menu that build
     * links to.
     */
    private static Vector[] addContactItems = new Vector[AppContext.accountCount];
    /**
     * Created per instance and placed last in the type 1, 2, 3, 4 and 11 menus.
     */
    private ButtonPanel exitItem;

    /**
     * For menu types that need no input; data stays null.
     */
    public MenuCommand(int menuType, int accountId) {
        super(false);
        this.menuType = menuType;
        this.accountId = accountId;
        this.exitItem = new ButtonPanel(new UserAction(accountId, 26), Strings.get(accountId, Strings.EXIT));
    }

    public MenuCommand(int menuType, Object data, int accountId) {
        this(menuType, accountId);
        this.data = data;
    }

    /**
     * Returns null for unknown types and whenever a case has nothing to offer; run treats null as
     * nothing to show. screen is fetched up front but only types 9 and 23 use it, and each of
     * those casts it to the screen class that supplies its menu.
     */
    public final ItemArrays buildMenu() {
        ItemArrays menu = null;
        Displayable2 screen = AppContext.getScreen(this.accountId);
        boolean sendingAllowed = true;
        switch(this.menuType) {
        case 1:
            // Types 1 to 3 all offer only the exit item.
            menu = new ItemArrays(new ButtonPanel[]{this.exitItem});
            break;
        case 2:
            menu = new ItemArrays(new ButtonPanel[]{this.exitItem});
            break;
        case 3:
            menu = new ItemArrays(new ButtonPanel[]{this.exitItem});
            break;
        case 4: {
            // The two carousel settings are read without accountId, unlike the per-account keys
            // below; when either is true its options entry is left out.
            boolean hideContactOptions = Settings.getInstance().getBoolean("DisplayContactCarousel", false);
            boolean hideUserOptions = Settings.getInstance().getBoolean("DisplayUserCarousel", false);
            boolean showUnreadIndicator = Settings.getInstance().getBoolean(this.accountId, "globalUnreadMsgIndicator", true);
            ButtonPanel unreadItem = null;
            // The unread entry needs both the indicator setting and at least one unread message;
            // with a count of 0 it stays null.
            if(showUnreadIndicator) {
                if(ChatManager.getUnreadCount(this.accountId) > 0) {
                    unreadItem = new ButtonPanel(new UserAction(this.accountId, 65), Strings.get(this.accountId, Strings.UNREAD_MESSAGES));
                }
            }

            // sendingAllowed changes only for own status 5 or 2, both taking
            // enableSendingWhenInvisible; every other status keeps the default true. Example:
            // status 2 with that setting false hides both send-message entries below.
            if(AppContext.getStore(this.accountId).getOwnContact().getStatus() != 5) {
                if(AppContext.getStore(this.accountId).getOwnContact().getStatus() == 2) {
                    sendingAllowed = Settings.getInstance().getBoolean(this.accountId, "enableSendingWhenInvisible", true);
                }
            } else {
                sendingAllowed = Settings.getInstance().getBoolean(this.accountId, "enableSendingWhenInvisible", true);
            }

            // The Chat entry needs chat to be available and at least one of the private or public
            // chat settings, each read here with default false, while the type 8 menu reads the
            // same keys with default true.
            boolean chatEnabled = ChatManager.isChatAvailable(this.accountId) && (Settings.getInstance().getBoolean(this.accountId, "enablePrivateChat", false) || Settings.getInstance().getBoolean(this.accountId, "enablePublicChat", false));
            ContactList2 contactList;
            // Contact options are hidden when the current contact list has no focus or the focused
            // row is not a Contact2, even if the carousel setting would show them.
            if(AppController.getInstance().getCurrentScreen() instanceof ContactList2) {
                contactList = (ContactList2)AppController.getInstance().getCurrentScreen();
                if(contactList.getSelectedItem() == null || !(contactList.getSelectedItem() instanceof Contact2)) {
                    hideContactOptions = true;
                }
            }

            // In add-menu mode the add options are gathered into a sub-list, and Add contact opens
            // the type 6 menu on it; otherwise Add contact goes straight to screen 7. Example:
            // with only searchContacts on, which defaults to true, the list holds one entry and
            // the submenu shows just that.
            boolean addMenuMode = Settings.getInstance().getBoolean(this.accountId, "modeAddMenu", false);
            ButtonPanel addContactItem = null;
            if(addMenuMode) {
                addContactItems[this.accountId] = new Vector();
                if(Settings.getInstance().getBoolean(this.accountId, "enableAddContactByMessengerId", false)) {
                    addContactItems[this.accountId].addElement(new ButtonPanel(new ScreenTask(this.accountId, 42), Strings.get(this.accountId, Strings.ADD_BY_MESSENGER_ID)));
                }

                if(Settings.getInstance().getBoolean(this.accountId, "enableAddContactByMobileNumber", false)) {
                    String mobileLabel = Strings.get(this.accountId, Strings.ADD_BY_MOBILE_NUMBER);
                    addContactItems[this.accountId].addElement(new ButtonPanel(new ScreenTask(this.accountId, 34), mobileLabel, 34));
                }

                // Address book import also needs the microedition.pim.version system property,
                // which is non-null only where the PIM optional API is present.
                if(Settings.getInstance().getBoolean(this.accountId, "enableImportAddressBook", true) && System.getProperty("microedition.pim.version") != null) {
                    addContactItems[this.accountId].addElement(new ButtonPanel(new ScreenTask(this.accountId, 27), Strings.get(this.accountId, Strings.IMPORT_ADDRESS_BOOK)));
                }

                if(Settings.getInstance().getBoolean(this.accountId, "searchContacts", true)) {
                    addContactItems[this.accountId].addElement(new ButtonPanel(new ScreenTask(this.accountId, 28), Strings.get(this.accountId, Strings.SEARCH_CONTACTS)));
                }

                // With all four settings off the list is empty, addContactItem stays null and the
                // main menu has no Add contact entry.
                if(addContactItems[this.accountId] != null && addContactItems[this.accountId].size() > 0) {
                    addContactItem = new ButtonPanel(new MenuCommand(6, this.accountId), Strings.get(this.accountId, Strings.ADD_CONTACT), -1, 2);
                }
            } else {
                addContactItem = new ButtonPanel(new ScreenTask(this.accountId, 7), Strings.get(this.accountId, Strings.ADD_CONTACT));
            }

            boolean blockEnabled;
            blockEnabled = Settings.getInstance().getBoolean(this.accountId, "enableBlockContact", true);

            // Fixed slots set the order of entries handed to ItemArrays; entries that do not apply
            // are null, and slot 0 is always null.
            ButtonPanel[] items = new ButtonPanel[15];
            items[0] = null;
            items[1] = unreadItem;
            items[2] = addContactItem;
            items[3] = hideContactOptions?null:new ButtonPanel(new MenuCommand(15, this.accountId), Strings.get(this.accountId, Strings.CONTACT_OPTIONS), -1, 2);
            items[4] = hideUserOptions?null:new ButtonPanel(new MenuCommand(16, this.accountId), Strings.get(this.accountId, Strings.USER_OPTIONS), -1, 2);
            items[5] = chatEnabled?new ButtonPanel(new MenuCommand(8, this.accountId), Strings.get(this.accountId, Strings.CHAT), -1, 2):null;
            items[6] = Settings.getInstance().getBoolean(this.accountId, "sendMessageTo", true) && sendingAllowed?new ButtonPanel(new ScreenTask(this.accountId, 8), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO)):null;
            // Send to many also needs more than one entry in the account's ContactList2; with
            // exactly one it is null.
            items[7] = Settings.getInstance().getBoolean(this.accountId, "enableSendMessageToMany", true) && sendingAllowed && ContactList2.getInstance(this.accountId).getItemCount() > 1?new ButtonPanel(new ScreenTask(this.accountId, 22), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO_MANY)):null;
            // The Accounts label is looked up without accountId, unlike the other labels here.
            items[8] = new ButtonPanel(new ScreenTask(this.accountId, 10), Strings.get(Strings.ACCOUNTS));
            items[9] = blockEnabled?new ButtonPanel(new ScreenTask(this.accountId, 17), Strings.get(this.accountId, Strings.BLOCKED_CONTACTS)):null;
            // Open conversations appears only when the account has at least one chat.
            items[10] = ChatManager.getChatCount(this.accountId) > 0?new ButtonPanel(new UserAction(this.accountId, 15), Strings.get(this.accountId, Strings.OPEN_CONVERSATIONS)):null;
            items[11] = new ButtonPanel(new ScreenTask(this.accountId, 9), Strings.get(this.accountId, Strings.SETTINGS));
            items[12] = new ButtonPanel(new UserAction(this.accountId, 14, Strings.get(this.accountId, Strings.HELP_TEXT_MAIN)), Strings.get(this.accountId, Strings.HELP));
            items[13] = new ButtonPanel(new UserAction(this.accountId, 12), Strings.get(this.accountId, Strings.ABOUT));
            items[14] = this.exitItem;

            menu = new ItemArrays(items, 0, 0);
            break;
        }
        case 6:
            // Reads the list the main menu stored for this account; no list is rebuilt here.
            menu = buildAddContactMenu(this.accountId);
            break;
        case 8: {
            ButtonPanel publicChatItem = null;
            // The public chat entry takes one of three forms from publicChatMenuOptions: 1 runs
            // action 64 directly, 2 opens screen 29, and 3, the default, opens the type 29 menu
            // that offers both; any other value leaves the entry out.
            if(Settings.getInstance().getBoolean(this.accountId, "enablePublicChat", true)) {
                switch(Settings.getInstance().getInt(this.accountId, "publicChatMenuOptions", 3)) {
                case 1:
                    publicChatItem = new ButtonPanel(new UserAction(this.accountId, 64), Strings.get(this.accountId, Strings.PUBLIC_CHAT));
                    break;
                case 2:
                    publicChatItem = new ButtonPanel(new ScreenTask(this.accountId, 29), Strings.get(this.accountId, Strings.PUBLIC_CHAT));
                    break;
                case 3:
                    publicChatItem = new ButtonPanel(new MenuCommand(29, this.accountId), Strings.get(this.accountId, Strings.PUBLIC_CHAT), -1, 2);
                    break;
                default:
                    break;
                }
            }

            ButtonPanel privateChatItem = null;
            if(Settings.getInstance().getBoolean(this.accountId, "enablePrivateChat", true)) {
                // The private chats item appears only when countContacts reports at least one.
                if(AppContext.getStore(this.accountId).countContacts(false, false) > 0) {
                    privateChatItem = new ButtonPanel(new UserAction(this.accountId, 32), Strings.get(this.accountId, Strings.PRIVATE_CHATS));
                }
            }

            ButtonPanel roomsItem = null;
            // Joined rooms is offered only when the store lists at least one joined room.
            if(AppContext.getStore(this.accountId).getJoinedRooms().size() > 0) {
                roomsItem = new ButtonPanel(new ScreenTask(this.accountId, 46), Strings.get(this.accountId, Strings.JOINED_ROOMS));
            }

            // Any of the three may be null, so with all settings off and no rooms the menu holds
            // only nulls.
            menu = new ItemArrays(new ButtonPanel[]{publicChatItem, privateChatItem, roomsItem});
            break;
        }
        case 9:
            // The conversation screen supplies its own menu, so this type needs the account's
            // screen to be a ConversationScreen.
            menu = ((ConversationScreen)screen).buildMenu();
            break;
        case 10:
            // These items post named events rather than actions, so the screen receiving EDIT or
            // BACK decides what happens.
            menu = new ItemArrays(new ButtonPanel[] {
                    new ButtonPanel(new EventTask("EDIT"), Strings.get(this.accountId, Strings.EDIT))
                    , new ButtonPanel(new EventTask("BACK"), Strings.get(this.accountId, Strings.BACK))
            }, 0, 1);
            break;
        case 11: {
            // A shorter main menu: the same sending rule as type 4, but no contact, add, chat,
            // accounts or blocked entries, and help uses HELP_TEXT_USER.
            if(AppContext.getStore(this.accountId).getOwnContact().getStatus() != 5) {
                if(AppContext.getStore(this.accountId).getOwnContact().getStatus() == 2) {
                    sendingAllowed = Settings.getInstance().getBoolean(this.accountId, "enableSendingWhenInvisible", true);
                }
            } else {
                sendingAllowed = Settings.getInstance().getBoolean(this.accountId, "enableSendingWhenInvisible", true);
            }

            boolean hideUserOptions = Settings.getInstance().getBoolean("DisplayUserCarousel", false);
            ButtonPanel[] items = new ButtonPanel[8];
            items[0] = hideUserOptions?null:new ButtonPanel(new MenuCommand(16, this.accountId), Strings.get(this.accountId, Strings.USER_OPTIONS), -1, 2);
            items[1] = Settings.getInstance().getBoolean(this.accountId, "sendMessageTo", true) && sendingAllowed?new ButtonPanel(new ScreenTask(this.accountId, 8), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO)):null;
            items[2] = Settings.getInstance().getBoolean(this.accountId, "enableSendMessageToMany", true) && sendingAllowed && ContactList2.getInstance(this.accountId).getItemCount() > 1?new ButtonPanel(new ScreenTask(this.accountId, 22), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO_MANY)):null;
            items[3] = ChatManager.getChatCount(this.accountId) > 0?new ButtonPanel(new UserAction(this.accountId, 15), Strings.get(this.accountId, Strings.OPEN_CONVERSATIONS)):null;
            items[4] = new ButtonPanel(new ScreenTask(this.accountId, 9), Strings.get(this.accountId, Strings.SETTINGS));
            items[5] = new ButtonPanel(new UserAction(this.accountId, 14, Strings.get(this.accountId, Strings.HELP_TEXT_USER)), Strings.get(this.accountId, Strings.HELP));
            items[6] = new ButtonPanel(new UserAction(this.accountId, 12), Strings.get(this.accountId, Strings.ABOUT));
            items[7] = this.exitItem;

            menu = new ItemArrays(items, 0, 0);
            break;
        }
        case 13:
            menu = new ItemArrays(new ButtonPanel[]{new ButtonPanel(new UserAction(this.accountId, 20), Strings.get(this.accountId, Strings.VIEW))});
            break;
        case 14:
            try {
                // data is a prebuilt ItemArrays shown as it is; null data yields null, and a
                // failed cast is caught and also leaves menu null.
                if(this.data != null) {
                    menu = (ItemArrays)this.data;
                } else {
                    menu = null;
                }
            } catch (Exception e) {
            }
            break;
        case 15:
        case 17: {
            // Without data, isSearch stays false and contact null, so buildContactMenu shows
            // whatever contact list was last built. When data is given it must hold an isSearch
            // Boolean and may hold a contact.
            boolean isSearch = false;
            Contact2 contact = null;
            if(this.data != null) {
                Hashtable params = (Hashtable)this.data;
                isSearch = ((Boolean)params.get("isSearch")).booleanValue();
                contact = (Contact2)params.get("contact");
            }

            menu = buildContactMenu(this.accountId, contact, isSearch);
            break;
        }
        case 16:
            buildOwnItems(this.accountId); menu = buildOwnMenu(this.accountId);
            break;
        case 18: {
            // Menu for a contact found by search; data must be a Contact2. Its options entry
            // reopens type 15 with isSearch true, so that menu rebuilds the list through the
            // search branch of buildContactItems.
            boolean hideContactOptions = Settings.getInstance().getBoolean("DisplayContactCarousel", false);
            Hashtable params = new Hashtable();
            params.put("isSearch", new Boolean(true));
            params.put("contact", this.data);
            String key = ((Contact2)this.data).getId();
            boolean inContactList = AppContext.getStore(this.accountId).hasContact(key);
            String optionsLabel = Strings.get(this.accountId, Strings.CONTACT_OPTIONS);
            if(!inContactList) {
                optionsLabel = Strings.get(this.accountId, Strings.USER_OPTIONS);
            }

            // The options label reads Contact options for a contact already in the list and User
            // options otherwise.
            menu = new ItemArrays(new ButtonPanel[] {hideContactOptions?null:new ButtonPanel(new MenuCommand(15, params, this.accountId), optionsLabel, -1, 2), new ButtonPanel(new ScreenTask(this.accountId, 28), Strings.get(this.accountId, Strings.NEW_SEARCH)), new ButtonPanel(new ScreenTask(this.accountId, 5), Strings.get(this.accountId, Strings.CLOSE))}, 0, 1);
            break;
        }
        case 19:
            // Room search result menu: JOIN is posted as an event, and the other two entries open
            // screens 29 and 5 as in type 18.
            menu = new ItemArrays(new ButtonPanel[] {new ButtonPanel(new EventTask("JOIN"), Strings.get(this.accountId, Strings.JOIN)), new ButtonPanel(new ScreenTask(this.accountId, 29), Strings.get(this.accountId, Strings.NEW_SEARCH)), new ButtonPanel(new ScreenTask(this.accountId, 5), Strings.get(this.accountId, Strings.CLOSE))}, 0, 1);
            break;
        // A menu is built only when the current screen is a ToggleItem. Otherwise the result is
        // null and nothing is shown. data, when given, is the ScreenTask 44 params of the focused
        // number (the phone book's invitation by SMS).
        case 20:
            if(AppController.getInstance().getCurrentScreen() instanceof ToggleItem) {
                ToggleItem toggleItem = (ToggleItem)AppController.getInstance().getCurrentScreen();
                ButtonPanel smsItem = this.data == null ? null : new ButtonPanel(new ScreenTask(this.accountId, 44, (Hashtable)this.data), Strings.get(this.accountId, Strings.SEND_SMS));
                // Enable and disable both pass the ToggleItem to actions 52 and 53, Add entry
                // passes its contact, and the SMS entry is last and null when no params were
                // given.
                menu = new ItemArrays(new ButtonPanel[] {new ButtonPanel(new UserAction(this.accountId, 52, toggleItem), Strings.get(this.accountId, Strings.ENABLE)), new ButtonPanel(new UserAction(this.accountId, 53, toggleItem), Strings.get(this.accountId, Strings.DISABLE)), new ButtonPanel(new UserAction(this.accountId, 17, toggleItem.getContact()), Strings.get(this.accountId, Strings.ADD_ENTRY)), smsItem}, 0, 1);
            }
            break;
        case 21:
        case 22:
            // Types 21 and 22 share one menu: an ADD event plus help using HELP_TEXT_ADD.
            menu = new ItemArrays(new ButtonPanel[] {new ButtonPanel(new EventTask("ADD"), Strings.get(this.accountId, Strings.ADD)), new ButtonPanel(new UserAction(this.accountId, 14, Strings.get(this.accountId, Strings.HELP_TEXT_ADD)), Strings.get(this.accountId, Strings.HELP))});
            break;
        case 23:
            // The menu comes from the current account screen, which must be a MenuScreen.
            menu = ((MenuScreen)screen).getMenu();
            break;
        case 24: {
            // Both settings are read without accountId; with camera capture off and the picture
            // viewer at its default off, the menu holds two nulls.
            ButtonPanel[] items = new ButtonPanel[] {Settings.getInstance().getBoolean("enableCameraCapture", true)?new ButtonPanel(new UserAction(this.accountId, 39), Strings.get(this.accountId, Strings.CAPTURE_PICTURE)):null, Settings.getInstance().getBoolean("enablePictureViewer", false)?new ButtonPanel(new ScreenTask(this.accountId, 37), Strings.get(this.accountId, Strings.VIEW_PICTURES)):null};
            menu = new ItemArrays(items, 0, 1);
            break;
        }
        case 25: {
            // Confirm runs action 41 and Discard action 22; there is no third entry.
            ButtonPanel[] items = new ButtonPanel[] {new ButtonPanel(new UserAction(this.accountId, 41), Strings.get(this.accountId, Strings.CONFIRM)), new ButtonPanel(new UserAction(this.accountId, 22), Strings.get(this.accountId, Strings.DISCARD))};
            menu = new ItemArrays(items, 0, 0);
            break;
        }
        case 26: {
            // data must be a Hashtable holding the tapped text and an Integer style, and style is
            // passed on as the third ItemArrays argument.
            Hashtable params = (Hashtable)this.data;
            String text = (String)params.get("text");
            int style = ((Integer)params.get("style")).intValue();
            ButtonPanel linkItem = null;
            ButtonPanel emailItem = null;
            ButtonPanel callItem = null;
            ButtonPanel smsItem = null;
            ButtonPanel mmsItem = null;
            // Link and email are exclusive: text that counts as a link never gets the email entry,
            // even if it also contains an address.
            if(StringUtil.isLink(this.accountId, text)) {
                linkItem = new ButtonPanel(new UserAction(this.accountId, 24, text), Strings.get(this.accountId, Strings.OPEN_LINK));
            } else if(StringUtil.indexOfEmail(text, 0, text.length()) != -1) {
                emailItem = new ButtonPanel(new UserAction(this.accountId, 51, text), Strings.get(this.accountId, Strings.WRITE_EMAIL));
            }

            int[] phoneMatch = StringUtil.findPhoneNumber(text, 0, text.length());
            // Call, SMS and MMS need the first value returned by findPhoneNumber to be 0, and the
            // number they carry is normalizePhoneNumber of the whole text, not of a slice.
            if(phoneMatch[0] == 0) {
                String number = StringUtil.normalizePhoneNumber(text);
                callItem = new ButtonPanel(new UserAction(this.accountId, 49, number), Strings.get(this.accountId, Strings.CALL));
                // EnableConvSms is read without accountId while enableSendMMS below is read per
                // account.
                if(Settings.getInstance().getBoolean("EnableConvSms", true)) {
                    smsItem = new ButtonPanel(new UserAction(this.accountId, 50, number), Strings.get(this.accountId, Strings.SEND_SMS));
                }

                boolean mmsEnabled = Settings.getInstance().getBoolean(this.accountId, "enableSendMMS", false);
                if(mmsEnabled) {
                    mmsItem = new ButtonPanel(new UserAction(this.accountId, 68, number), Strings.get(this.accountId, Strings.SEND_MMS));
                }
            }

            // Any mix of the five may be null; plain text with no link, email or number gives five
            // nulls.
            menu = new ItemArrays(new ButtonPanel[]{linkItem, emailItem, callItem, smsItem, mmsItem}, 0, style);
            break;
        }
        case 27: {
            ButtonPanel t9Item = null;
            // When T9 is mandatory the toggle is left out; otherwise its label names the opposite
            // of the current T9 state.
            if(!Settings.getInstance().getBoolean("mandatoryT9", false)) {
                String t9Label = TextEditorBase.isT9Active()?Strings.get(this.accountId, Strings.DISABLE_T9):Strings.get(this.accountId, Strings.ENABLE_T9);
                t9Item = new ButtonPanel(new UserAction(this.accountId, 54), t9Label);
            }

            BaseScreen currentScreen = AppController.getInstance().getCurrentScreen();
            ButtonPanel extraItem = null;
            // Only a TextInputScreen can add its own entry, which goes first; for other screens
            // that slot is null.
            if(currentScreen instanceof TextInputScreen) {
                extraItem = ((TextInputScreen)currentScreen).getMenuItem();
            }

            menu = new ItemArrays(new ButtonPanel[]{extraItem, new ButtonPanel(new UserAction(this.accountId, 55), Strings.get(this.accountId, Strings.INSERT_SMILEY)), t9Item, new ButtonPanel(new EventTask("QUICK_TEXT"), Strings.get(this.accountId, Strings.QUICK_TEXT)), new ButtonPanel(new EventTask("BACK"), Strings.get(this.accountId, Strings.BACK))});
            break;
        }
        case 28: {
            // data is the requester id handed to every entry. Accept and reject are always
            // present; allow and ignore depend on their settings, both defaulting to false.
            String requester = (String)this.data;
            ButtonPanel acceptItem = new ButtonPanel(new UserAction(this.accountId, 58, requester), Strings.get(this.accountId, Strings.ACCEPT));
            ButtonPanel allowItem = null;
            if(Settings.getInstance().getBoolean(this.accountId, "showAllowOption", false)) {
                allowItem = new ButtonPanel(new UserAction(this.accountId, 59, requester), Strings.get(this.accountId, Strings.ALLOW));
            }

            ButtonPanel rejectItem = new ButtonPanel(new UserAction(this.accountId, 60, requester), Strings.get(this.accountId, Strings.REJECT));
            ButtonPanel ignoreItem = null;
            if(Settings.getInstance().getBoolean(this.accountId, "showIgnoreOption", false)) {
                ignoreItem = new ButtonPanel(new UserAction(this.accountId, 61, requester), Strings.get(this.accountId, Strings.IGNORE));
            }

            menu = new ItemArrays(new ButtonPanel[]{acceptItem, allowItem, rejectItem, ignoreItem});
            // Building this menu clears the account's notification at once, before any entry is
            // chosen.
            Dialogs.getInstance().clearNotification(this.accountId);
            break;
        }
        case 29:
            // Public rooms runs action 64 and Search rooms opens screen 29, the two paths type 8
            // offers when publicChatMenuOptions is 3.
            menu = new ItemArrays(new ButtonPanel[]{new ButtonPanel(new UserAction(this.accountId, 64), Strings.get(this.accountId, Strings.PUBLIC_ROOMS)), new ButtonPanel(new ScreenTask(this.accountId, 29), Strings.get(this.accountId, Strings.SEARCH_ROOMS))});
            break;
        default:
            break;
        }

        return menu;
    }

    /**
     * Shows the built menu through the controller; when buildMenu returns null nothing is shown.
     */
    public final void run() {
        ItemArrays menu;
        if((menu = this.buildMenu()) != null) {
            AppController.getInstance().showMenu(menu, 5);
        }

    }

    /**
     * With isSearch the list is rebuilt for the given contact; otherwise the list left by the last
     * getContactItems or search build is used as it is, so one must have run for this account. An
     * empty list yields null, so no menu appears.
     */
    private static ItemArrays buildContactMenu(int accountId, Contact2 contact, boolean isSearch) {
        if(isSearch) {
            contactItems[accountId] = buildContactItems(accountId, contact, true);
        }

        if(contactItems[accountId].size() > 0) {
            ButtonPanel[] items = new ButtonPanel[contactItems[accountId].size()];

            for(int index = 0; index < items.length; ++index) {
                items[index] = (ButtonPanel)contactItems[accountId].elementAt(index);
            }

            return new ItemArrays(items, 0, 1);
        } else {
            return null;
        }
    }

    private static ItemArrays buildAddContactMenu(int accountId) {
        // Same copy pattern as buildContactMenu: the Vector's entries are copied in order into a
        // fresh array each time, and an empty list yields null.
        if(addContactItems[accountId].size() > 0) {
            ButtonPanel[] items = new ButtonPanel[addContactItems[accountId].size()];

            for(int index = 0; index < items.length; ++index) {
                items[index] = (ButtonPanel)addContactItems[accountId].elementAt(index);
            }

            return new ItemArrays(items, 0, 1);
        } else {
            return null;
        }
    }

    /**
     * Builds the regular contact list and also stores it as the account's cached list, so later
     * type 15 and 17 menus and getContactItemLabel read this build. The returned Vector is the
     * cached one itself.
     */
    public static Vector getContactItems(int accountId, Contact2 contact) {
        return buildContactItems(accountId, contact, false);
    }

    /**
     * Every branch replaces the account's cached list with a new Vector: a full list for a contact
     * outside search, a short list for a searched contact, and an empty list when contact is null,
     * which makes buildContactMenu return null.
     */
    private static Vector buildContactItems(int accountId, Contact2 contact, boolean isSearch) {
        if(contact != null && !isSearch) {
            String key = contact.getId();
            boolean inContactList = AppContext.getStore(accountId).hasContact(key);
            boolean hasConversation = ChatManager.hasConversation(contact, accountId);
            contactItems[accountId] = new Vector();
            // For a blocked contact, only info, one of start chat or add, and the request action
            // are offered. Block, rename, call and message options are never added.
            if(AppContext.getStore(accountId).isBlocked(key)) {
                String infoLabel;
                if(inContactList) {
                    infoLabel = Strings.get(accountId, Strings.CONTACT_INFO);
                } else {
                    infoLabel = Strings.get(accountId, Strings.USER_INFO);
                }

                // The info label depends on list membership alone: CONTACT_INFO for contacts in
                // the list, USER_INFO for others.
                contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 13, contact), infoLabel, 13));
                String requestLabel;
                if(inContactList) {
                    // A blocked contact in the list gets start chat and a withdraw label; one
                    // outside the list gets add to contacts and a decline label. The third item
                    // then carries that label with action 8.
                    requestLabel = Strings.get(accountId, Strings.WITHDRAW_REQUEST);
                    contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 6, contact), Strings.get(accountId, Strings.START_CHAT), 6));
                } else {
                    requestLabel = Strings.get(accountId, Strings.DECLINE_REQUEST);
                    contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 19, contact), Strings.get(accountId, Strings.ADD_TO_CONTACTS), 17));
                }

                contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 8, contact), requestLabel, 8));
            } else {
                // Chat history is offered when ChatManager reports a conversation or the contact
                // itself holds one.
                if(hasConversation || contact.getConversation() != null) {
                    contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 10, contact), Strings.get(accountId, Strings.CHAT_HISTORY), 10));
                }

                String infoLabel;
                if(inContactList) {
                    infoLabel = Strings.get(accountId, Strings.CONTACT_INFO);
                    // Send picture is offered only for contacts in the list that ChatManager
                    // allows pictures for, and it opens the type 24 menu.
                    if(ChatManager.canSendPicture(accountId, contact)) {
                        contactItems[accountId].addElement(new ButtonPanel(new MenuCommand(24, accountId), Strings.get(accountId, Strings.SEND_PICTURE), -1, 2));
                    }
                } else {
                    infoLabel = Strings.get(accountId, Strings.USER_INFO);
                }

                contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 13, contact), infoLabel, 13));
                contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 6, contact), Strings.get(accountId, Strings.START_CHAT), 6));
                boolean blockEnabled = Settings.getInstance().getBoolean(accountId, "enableBlockContact", true);
                // With blocking on, block and delete is always added and plain block depends on
                // enableBlockWithoutDelete. Example: that setting false leaves only block and
                // delete.
                if(blockEnabled) {
                    if(Settings.getInstance().getBoolean(accountId, "enableBlockWithoutDelete", true)) {
                        contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 7, contact), Strings.get(accountId, Strings.BLOCK), 7));
                    }

                    contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 9, contact), Strings.get(accountId, Strings.BLOCK_AND_DELETE), 9));
                }

                boolean renameEnabled = Settings.getInstance().getBoolean(accountId, "enableRenameContact", false);
                // Rename needs list membership and the rename setting; screen 33 receives the
                // contact in a params Hashtable.
                if(inContactList && renameEnabled) {
                    String renameLabel = Strings.get(accountId, Strings.RENAME_CONTACT);
                    Hashtable renameParams = new Hashtable();
                    renameParams.put("contact", contact);
                    contactItems[accountId].addElement(new ButtonPanel(new ScreenTask(accountId, 33, renameParams), renameLabel, 33));
                }

                boolean callEnabled = Settings.getInstance().getBoolean(accountId, "enableCallContact", false);
                boolean smsEnabled = Settings.getInstance().getBoolean(accountId, "enableSendSMSToContact", false);
                boolean mmsEnabled = Settings.getInstance().getBoolean(accountId, "enableSendMMS", false);
                String phoneNumber = contact.getPhoneNumber();
                // Call uses the phone number, while SMS and MMS use the mobile number; each needs
                // its number non-null and non-empty. SMS opens screen 44 with the contact id as
                // contactKey, and MMS passes the number directly to action 68.
                if(callEnabled && phoneNumber != null && !phoneNumber.equals("")) {
                    contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 49, phoneNumber), Strings.get(accountId, Strings.CALL)));
                }

                String mobileNumber = contact.getMobileNumber();
                if(smsEnabled && mobileNumber != null && !mobileNumber.equals("")) {
                    Hashtable smsParams = new Hashtable();
                    smsParams.put("contactKey", contact.getId());
                    contactItems[accountId].addElement(new ButtonPanel(new ScreenTask(accountId, 44, smsParams), Strings.get(accountId, Strings.SEND_SMS)));
                }

                if(mmsEnabled && mobileNumber != null && !mobileNumber.equals("")) {
                    contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 68, mobileNumber), Strings.get(accountId, Strings.SEND_MMS)));
                }
            }
        } else if(isSearch && contact != null) {
            contactItems[accountId] = new Vector();
            boolean inContactList = AppContext.getStore(accountId).hasContact(contact.getId());
            String infoLabel = Strings.get(accountId, Strings.CONTACT_INFO);
            // A searched user outside the list gets Add to contacts first, then User info; a
            // searched contact already in the list gets only Contact info.
            if(!inContactList) {
                infoLabel = Strings.get(accountId, Strings.USER_INFO);
                contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 17, contact), Strings.get(accountId, Strings.ADD_TO_CONTACTS), 17));
            }

            contactItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 13, contact), infoLabel, 13));
        } else {
            contactItems[accountId] = new Vector();
        }

        return contactItems[accountId];
    }

    /**
     * Reads from the most recent contact list build for the account; index must be within that
     * list.
     */
    public static String getContactItemLabel(int accountId, int index) {
        return ((ButtonPanel)contactItems[accountId].elementAt(index)).getText();
    }

    /**
     * Reads the list as it stands; the type 16 case calls buildOwnItems first so the list is
     * current. Empty gives null.
     */
    private static ItemArrays buildOwnMenu(int accountId) {
        if(ownItems[accountId].size() > 0) {
            ButtonPanel[] items = new ButtonPanel[ownItems[accountId].size()];

            for(int index = 0; index < items.length; ++index) {
                items[index] = (ButtonPanel)ownItems[accountId].elementAt(index);
            }

            return new ItemArrays(items, 0, 1);
        } else {
            return null;
        }
    }

    /**
     * Each status entry is a String array whose first element is parsed as the status number;
     * status 2 is skipped and every other status gets an item for action 11 with that status.
     * Example: entries starting with 1, 2 and 5 give items for 1 and 5. A non-numeric first
     * element makes parseInt throw.
     */
    public static Vector getStatusItems(int accountId) {
        if(statusItems[accountId] == null) {
            statusItems[accountId] = new Vector();
            Object[] entries = Settings.getInstance().getStatusEntries(accountId);

            for(int index = 0; index < entries.length; ++index) {
                int status;
                if((status = Integer.parseInt(((String[])entries[index])[0])) != 2) {
                    String label = Strings.getStatusText(accountId, status, true);
                    statusItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 11, new Integer(status)), label, status));
                }
            }
        }

        return statusItems[accountId];
    }

    /**
     * Rebuilds the own menu list on every call, in this order: status items, an optional status
     * text change, profile, and an optional public identity. Without an own contact the list stays
     * empty and buildOwnMenu returns null.
     */
    public static Vector buildOwnItems(int accountId) {
        ownItems[accountId] = new Vector();
        Contact2 ownContact = AppContext.getStore(accountId).getOwnContact();
        if(ownContact != null) {
            Vector statuses = getStatusItems(accountId);
            for(int index = 0; index < statuses.size(); ++index) {
                ownItems[accountId].addElement(statuses.elementAt(index));
            }

            boolean statusTextChange = Settings.getInstance().getBoolean(accountId, "supportedOwnStatusTextChange", true);
            Hashtable params;
            if(statusTextChange) {
                params = new Hashtable();
                // The current status text goes to screen 12 so the editor starts from it.
                params.put("text", AppContext.getStore(accountId).getOwnContact().getStatusText());
                ownItems[accountId].addElement(new ButtonPanel(new ScreenTask(accountId, 12, params), Strings.get(accountId, Strings.CHANGE_STATUS_TEXT), 12));
            }

            (params = new Hashtable()).put("contact", ownContact);
            ownItems[accountId].addElement(new ButtonPanel(new ScreenTask(accountId, 13, params), Strings.get(accountId, Strings.PROFILE), 13));
            if(Settings.getInstance().getBoolean(accountId, "enablePublicIdentity", false)) {
                ownItems[accountId].addElement(new ButtonPanel(new UserAction(accountId, 34), Strings.get(accountId, Strings.PUBLIC_IDENTITY)));
            }
        }

        return ownItems[accountId];
    }

    /**
     * Builds the own list only if none exists yet; otherwise labels come from the last build, even
     * if settings have changed since.
     */
    public static String getOwnItemLabel(int accountId, int index) {
        if(ownItems[accountId] == null) {
            ownItems[accountId] = buildOwnItems(accountId);
        }

        return ((ButtonPanel)ownItems[accountId].elementAt(index)).getText();
    }
}
