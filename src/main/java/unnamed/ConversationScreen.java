/*
 * Shows a chat with one contact: a header with the contact row, a message list filled from the
 * ChatManager thread, and an input panel below it with an optional last-message-time row.
 * Refreshing is deferred. setPendingRefresh refreshes at once only when this is the current
 * screen; otherwise it sets refreshPending, which refresh consumes before it loads new or all
 * messages, trims to maxMessages and scrolls to the end. Menu buttons built in the constructor and
 * in buildMenu fire string actions that onCommand dispatches. Key handling sends digits to the
 * input field and moves focus back from the list.
 */
package unnamed;

import java.util.Hashtable;

public final class ConversationScreen extends BaseScreen implements ActionListener, TextInputScreen {
    private Contact2 contact; // The current contact

    // Commands
    private ButtonPanel sendAction;
    // Send Picture
    private ButtonPanel sendPictureAction = null;
    private ButtonPanel smileyAction;
    private ButtonPanel quickTextAction;
    private ButtonPanel endAction;
    private ButtonPanel blockAction;
    private ButtonPanel blockDeleteAction;
    private ButtonPanel backAction;
    private MenuEntry backBar;
    private ButtonPanel addContactAction;
    /**
     * Offered by buildMenu only while the selected list item is a MessageItem with text.
     */
    private ButtonPanel textActivatedAction;
    private ButtonPanel signOutAction;
    private ButtonPanel exitAction;
    private ButtonPanel callAction;

    private TextEditorBase inputField;

    private ContactRow contactHeader;

    /**
     * Cap on the number of list items, from maxMsgsNumber (default 30); trimConversation drops the
     * oldest items beyond it.
     */
    private int maxMessages;
    /**
     * Set by setPendingRefresh when this screen is not current; refresh reads and clears it, and
     * does no work unless it was set or the refresh is forced.
     */
    private boolean refreshPending = false;
    /**
     * Taken at the start of each refresh; decides whether the list scrolls to its end afterwards
     * and whether trimming restores the old offset.
     */
    private boolean atBottom;
    // Last Message Time
    private TitleBar lastTimeText;
    private boolean showLastTime = false;
    /**
     * True while lastTimeText is one of inputPanel's items; loadConversation adds or removes the
     * row and keeps this flag in step.
     */
    private boolean lastTimeShown = false;

    /**
     * Cleared once pending sends have been flushed on activation, so that flush happens at most
     * once.
     */
    private boolean firstLoad;

    /** The account of the screen (its screenId). */
    private final int accountId = screenId;
    /** The messages: the screen's main list. */
    private final ItemList messageList = body;
    /** The input field, in the panel under the messages. */
    private final ItemList inputPanel = footer;

    /**
     * Field initializers such as accountId, messageList and inputPanel run after super returns, so
     * they copy screenId, body and footer as the base screen set them. The build order here is
     * buttons, command line, header, message list, optional time row, input field, then layout.
     */
    public ConversationScreen(int accountId, Contact2 contact) {
        super(accountId);
        this.maxMessages = Settings.getInstance().getInt(accountId, "maxMsgsNumber", 30);

        // Save the contact
        this.contact = contact;
        this.firstLoad = true;

        sendAction = new ButtonPanel(
                new EventTask("SEND", this),
                Strings.getString(accountId, Strings.sendLabel));

        // Built here only when the store lacks picture support and enableSendIMPicture is on
        // (default false); buildMenu replaces it on every call, based on canSendPicture.
        if (!AppContext.getStore(accountId).supportsPictures()
                && Settings.getInstance().getBoolean(accountId, "enableSendIMPicture", false)) {
            sendPictureAction = new ButtonPanel(
                    new MenuCommand(24, accountId),
                    Strings.getString(accountId, Strings.sendPictureLabel),
                    -1,
                    2);
        }
        textActivatedAction = new ButtonPanel(
                new EventTask("TEXT_ACTIVATED", this),
                Strings.getString(accountId, Strings.textActivatedLabel),
                -1,
                2);
        signOutAction = new ButtonPanel(
                new UserAction(accountId, 12),
                Strings.getString(accountId, Strings.emoticonLabel));
        exitAction = new ButtonPanel(
                new UserAction(accountId, 26),
                Strings.getString(accountId, Strings.attachLabel));

        smileyAction = new ButtonPanel(
                new UserAction(accountId, 55),
                Strings.getString(accountId, Strings.mediaLabel));

        quickTextAction = new ButtonPanel(
                new EventTask("QUICK_TEXT", this),
                Strings.getString(accountId, Strings.quickTextLabel));

        endAction = new ButtonPanel(
                new EventTask("END", this),
                Strings.getString(accountId, Strings.endLabel));

        // backBar is the right command; buildMenu leaves backAction out of the menu while that
        // entry is on the command line.
        backBar = new MenuEntry(Strings.getString(accountId, Strings.backLabel),
                new EventTask("BACK"));
        backAction = new ButtonPanel(
                new EventTask("BACK"),
                Strings.getString(accountId, Strings.backLabel));

        // The add-contact button exists only for a contact missing from the account store;
        // buildMenu checks this again each time.
        if (!AppContext.getStore(accountId).hasContact(this.contact.getId())) {
            addContactAction = new ButtonPanel(
                    new EventTask("ADD_CONTACT", this),
                    Strings.getString(accountId, Strings.addContactLabel));
        } else {
            addContactAction = null;
        }

        // Set up items
        commandLine = new Command2(
                new MenuEntry(Strings.getString(accountId, Strings.optionsLabel),
                        new MenuCommand(9, accountId)),
                backBar);

        // Set up the root panel
        contactHeader = new ContactRow(accountId, 4);
        contactHeader.bind(contact, true);

        if (!ContactStore.getInstance(accountId).isLoaded()) {
            ContactStore.getInstance(accountId).setNotify(true);
        }

        // Set up the header
        header.setItems(new Component[]{
                contactHeader, ContactStore.getInstance(accountId)});

        // Scrolling moves the list by one default message line.
        messageList.setScrollStep(MessageItem.getDefaultLineHeight());
        messageList.setItems(new Component[0]);

        // Set up last time
        showLastTime = Settings.getInstance().getBoolean(accountId, "supportLastMessageTime", false);
        if (showLastTime) {
            lastTimeText = new TitleBar(accountId, "");
            lastTimeText.setFont(StyleManager.fontSmallBold);
            lastTimeText.setTextColor(StyleManager.popupFg);
            lastTimeText.setColor(StyleManager.softkeyBg);
            lastTimeText.setAlignment(1, 0);
            lastTimeText.setWrapping(true);
            lastTimeText.setVisible(true);
            lastTimeText.setFocusable(false);
        }

        // Set up the input field
        int maxCharactersPerOutgoingMessage = Settings.getInstance().getInt(accountId,
                "maxCharactersPerOutgoingMessage", 200);
        // Outgoing text is limited to maxCharactersPerOutgoingMessage characters, 200 by default.
        inputField = new WrappedTextField(accountId, maxCharactersPerOutgoingMessage, 0, 0);
        inputPanel.setItems(new Component[]{inputField});
        // inputPanel holds only the input field at this point, so the time row is marked as not
        // shown.
        lastTimeShown = false;

        setFocus(inputPanel);
        addPanel(inputPanel);

        // Layout everything
        content.layout();

        // With false this never refreshes at once; it sets refreshPending, so the first
        // refresh(false) on activation performs the full load instead of returning early.
        setPendingRefresh(false);
    }

    /**
     * A null contact means an own message. Its name comes from the own contact on platform 1, or
     * from the anonymous label elsewhere, and it is flagged own.
     */
    private MessageItem buildMessage(Contact2 contact, long timestamp, String text) {
        boolean own = false;
        String name = "";

        if (contact == null) {
            if (StyleManager.platformType == 1) {
                name = AppContext.getInstance().
                        getStore(accountId).
                        getOwnContact().
                        getDisplayName();
            } else {
                name = Strings.getString(accountId, Strings.anonymousName);
            }
            own = true;
        } else {
            name = contact.getDisplayName();
        }

        // Missing nickname
        if (!StringUtil.hasText(name)) {
            // When the chosen name has no text the contact id stands in, taking the own contact's
            // id for a null contact.
            if (contact == null) {
                contact = AppContext.getInstance().
                        getStore(accountId).getOwnContact();
            }
            name = contact.getId();
        }
        // On platform 1 a space and the contact suffix string follow the name, so a name Ann
        // becomes "Ann " plus the suffix.
        if (StyleManager.platformType == 1) {
            name += " " + Strings.getString(accountId, Strings.contactSuffix);
        }
        return new MessageItem(accountId, name, own, timestamp, text, 1);
    }

    /**
     * Status lines carry a code: this file uses -2 for errors and warnings and -1 for deleted
     * entries.
     */
    private MessageItem buildStatusMessage(String text, int code) {
        return new MessageItem(accountId, text, code);
    }

    /**
     * Two independent checks. The first reloads and clears the unread state when the screen is
     * activated with change type 0 or 2, or when coming back from a BaseWidget popup;
     * refresh(false) acts only if a refresh is pending. The second resumes dialogs for the account
     * and may flush pending sends.
     */
    public void onScreenChanged(Displayable2 previous, boolean active, int changeType) {
        if ((active && (changeType == 0 || changeType == 2)) || previous instanceof BaseWidget) {
            refresh(false);
            ContactStore.getInstance(accountId).setUnread(false);
            ContactStore.getInstance(accountId).getLast();
        }

        if ((active && changeType == 0) || (changeType == 2 && !AppController.getInstance().hasPopup()) ||
                changeType == 3 || previous instanceof BaseWidget) {
            Dialogs.getInstance().resume(accountId);

            // firstLoad is cleared only when a pending send was flushed, so an activation with
            // nothing pending leaves the flush available for a later one.
            if (AppContext.getStore(
                    accountId).hasPendingSend() && firstLoad) {

                AppContext.getStore(
                        accountId).sendNow(contact.getId(), true);

                firstLoad = false;
            }
        }
    }

    private boolean isCurrentScreen() {
        return (this == AppController.getInstance().getCurrentScreen());
    }

    public void refresh(boolean force) {
        // Read and cleared before the early return, so a forced refresh also consumes a pending
        // one and the next unforced call does nothing.
        boolean pending = this.refreshPending;
        this.refreshPending = false;

        if (!pending && !force) {
            // Ignore, the refresh will be done when we return to this tab
            return;
        }

        // Save scroller status
        this.atBottom = this.messageList.isLastPage() || !this.messageList.isAtEnd();

        // Refresh current contact, in case the name changed
        this.contactHeader.bind(contact, true);

        // If new messages were added, an incremental update is performed
        if (this.messageList.getItems().length > 0) {
            // We only add "yet not shown" messages, but we need to check
            // for more unshown messages at the end of the history
            loadConversation(true);
        } else {
            // Trigger a complete refresh (all messages)
            this.atBottom = true;
            // An empty list gets the full load, and atBottom is forced true so the fresh view ends
            // at the newest message.
            loadConversation(false);
        }

        // Expunge messages if necessary
        boolean relayout = trimConversation();

        // Relayout the list
        if (!relayout) {
            // trimConversation already lays out the list when it trims and returns true, so layout
            // runs here only in the other case.
            this.messageList.layout();
        }

        // Make sure we're scrolled to the very end
        if (this.atBottom) {
            // When the message list has focus, its selected index is read before scrolling and set
            // again afterwards, so the user's selection survives the jump to the end.
            int selIdx = -1;
            if (getFocused() == messageList) {
                selIdx = messageList.getSelectedIndex();
            }

            this.messageList.scrollTo(Integer.MAX_VALUE);

            if (selIdx > -1) {
                messageList.setSelectedIndex(selIdx);
            }
        }
    }

    /**
     * Keeps only the newest maxMessages items. For 35 items and a maximum of 30, items 5 to 34 are
     * kept and the heights of items 0 to 4 are subtracted from the saved offset, so the content
     * being read stays in place. Returns true when it trimmed, which also means the list has been
     * laid out.
     */
    private boolean trimConversation()  {
        // Cancel if no messages exceed the maximum
        int maxMsgs = this.maxMessages;
        Component[] items = this.messageList.getItems();
        int count = items.length;
        if (count <= maxMsgs) {
            return false;
        }

        // Keep track of the current scrolling offset, so we can maintain it later
        int y = this.messageList.getOffset();

        // Slice the list of messages
        Component[] newItems = new Component[maxMsgs];
        int newCount = 0;
        for (int i = count - maxMsgs; i < count; i++) {
            newItems[newCount++] = items[i];
        }

        // We have to trim out the height of all the deleted messages
        for (int i = 0; i < count - maxMsgs; i++) {
            y -= items[i].getHeight();
        }

        // Cut out excess messages
        this.messageList.setItems(newItems);
        this.messageList.layout();
        // The adjusted offset is applied only when the view was not following the end and the list
        // now reports being at its end.
        if (!this.atBottom && this.messageList.isAtEnd()) {
            this.messageList.scrollTo(y);
        }

        // Done
        return true;
    }

    /**
     * Rebinds the contact row every time, but lays out and repaints only when this screen is the
     * current one.
     */
    public void onRefreshTick() {
        // Refresh current contact, in case the name changed
        this.contactHeader.bind(contact, true);

        // If in screen, refresh it
        if (isCurrentScreen()) {
            this.content.layout();
            AppController.getInstance().refresh();
        }
    }

    /**
     * Actions arrive as the strings given to EventTask, and each branch compares them with equals,
     * so action must not be null.
     */
    public void onCommand(Object action) {
        if (action.equals("QUICK_TEXT")) {
            // Show busy panel
            Dialogs.getInstance().setProgress(accountId, true);
            // Open the quick text screen
            Hashtable hash = new Hashtable();
            hash.put("convScreen", this);
            AppContext.getInstance().open(accountId, 18, hash);
            AppContext.getInstance().setMode(accountId, 0);
        } else if (action.equals("EMOTICON_OK")) {
            // Read before closePopup, while the emoticon dialog is still the current screen.
            String emoticon = ((TextDialog) AppController.getInstance().getCurrentScreen()).getText();
            AppController.getInstance().closePopup();
            // The emoticon text is appended to the current input, then showConversation on the
            // account's conversation screen moves focus back to the input.
            inputField.appendText(emoticon);

            // Update conversation
            ((ConversationScreen) AppContext.getScreen(accountId)).showConversation();
        } else if (action.equals("EMOTICON_CANCEL")) {
            AppController.getInstance().closePopup();
        } else if (action.equals("SEND")) {
            AppController.getInstance().commitInput();
            String text = inputField.getText();
            // An empty input does nothing. Otherwise three checks run: blocked contact, a contact
            // that canSendTo refuses, and an account that is not online. Each failing check adds
            // the text as an own message plus a -2 status line, clears the field, forces a refresh
            // and returns without sending. Only when all three pass is the field cleared and the
            // text handed to sendMessage.
            if (!text.equals("")) {
                // Check if the contact is blocked
                if (AppContext.getStore(accountId).isBlocked(contact.getId())) {
                    Log.log("Attention: Sending a message to blocked contact.", 5);

                    // Add the text to the list
                    MessageItem item = buildMessage(null, System.currentTimeMillis(), text);
                    messageList.addItem(item);

                    // Add an error message
                    item = buildStatusMessage(Strings.getString(accountId, Strings.blockedMessage), -2);
                    messageList.addItem(item);

                    // Commit to the text field
                    inputField.commitText("", true);

                    // Layout everything
                    refresh(true);
                    return;
                }

                // Check if the contact is offline, and maybe refuse sending
                if (!ChatManager.canSendTo(contact, accountId)) {
                    Log.log("Attention: Sending a message to an offline contact, while enableSendingToOffline is disabled.", 5);

                    // Add the text to the list
                    MessageItem item = buildMessage(null, System.currentTimeMillis(), text);
                    messageList.addItem(item);

                    // Add an error message
                    item = buildStatusMessage(Strings.getString(accountId, Strings.offlineMessage), -2);
                    messageList.addItem(item);

                    // Commit to the text field
                    inputField.commitText("", true);

                    // Layout everything
                    refresh(true);
                    return;
                }

                // Check if the session is not available
                if (!ChatManager.isOnline(accountId)) {
                    // Add text to the list
                    MessageItem item = buildMessage(null, System.currentTimeMillis(), text);
                    messageList.addItem(item);

                    // Add an error message, replacing '%' with the error code text
                    String warning = Strings.getString(accountId, Strings.sendFailedMessage);
                    // Only the first '%' is replaced: a warning "Send failed (%)" becomes "Send
                    // failed (" plus status text 5 plus ")".
                    if (warning.indexOf('%') != -1) {
                        warning = warning.substring(0, warning.indexOf('%')) +
                                Strings.getStatusText(accountId, 5, false) +
                                warning.substring(warning.indexOf('%') + 1, warning.length());
                    }
                    item = buildStatusMessage(warning, -2);
                    messageList.addItem(item);

                    // Commit to the text field
                    inputField.commitText("", true);

                    // Layout everything
                    refresh(true);
                    return;
                }
                // Commit to the text field
                inputField.commitText("", true);
                // Send the message
                AppContext.getStore(accountId).sendMessage(contact.getId(), text);
            }
        } else if (action.equals("BACK")) {
            // Commit text
            AppController.getInstance().commitInput();

            inputField.commitTextNow("");
            // Remove the contact from the account if it is not in the contact list
            if (!AppContext.getStore(accountId).hasContact(contact.getId())) {
                AppContext.getStore(accountId).removeContact(contact.getId());
            }

            ContactStore.getInstance(accountId).setLoading(false);
            ContactStore.getInstance(accountId).setNotify(false);

            AppContext.getInstance().open(accountId, 5);
            AppContext.getInstance().refresh();
            AppContext.getInstance().setBusy(false);
        } else if (action.equals("END")) {
            // END closes the chat first, then reuses the BACK branch to leave the screen.
            ChatManager.getInstance().closeChat(accountId, contact);
            onCommand("BACK");
        } else if (action.equals("BLOCK")) {
            // BLOCK and BLOCK_N_DELETE differ only in UserAction code, 7 or 9. Each marks the
            // contact store changed and leaves the chat only when closeConversationWhenBlocking is
            // set (default false).
            UserAction blockUser = new UserAction(accountId, 7, contact);
            Task.execute(blockUser);

            ContactStore.getInstance(accountId).setChanged(true);
            boolean needClose = Settings.getInstance().getBoolean(accountId, "closeConversationWhenBlocking", false);

            if (needClose) {
                ChatManager.getInstance().closeChat(accountId, contact);
                onCommand("BACK");
            }
        } else if (action.equals("BLOCK_N_DELETE")) {
            UserAction blockDeleteUser = new UserAction(accountId, 9, contact);
            Task.execute(blockDeleteUser);

            ContactStore.getInstance(accountId).setChanged(true);

            boolean needClose = Settings.getInstance().getBoolean(accountId, "closeConversationWhenBlocking", false);

            if (needClose) {
                ChatManager.getInstance().closeChat(accountId, contact);
                onCommand("BACK");
            }
        } else if (action.equals("ADD_CONTACT")) {
            // The popup is closed before the add-contact action is queued.
            AppController.getInstance().closePopup();
            UserAction addContact = new UserAction(accountId, 17, contact);
            Task.execute(addContact);
        } else if (action.equals("TEXT_ACTIVATED")) {
            // Get the selected message
            MessageItem item = (MessageItem) messageList.getItems()[messageList.getSelectedIndex()];

            // Pass on the link chosen in it, or its whole text
            Hashtable params = new Hashtable();
            // The item comes from the selected index cast to MessageItem, which holds because
            // buildMenu offers this action only when the selected item is a MessageItem with text.
            params.put("text", item.getSelectedText());
            params.put("style", new Integer(1));
            Task.execute(new MenuCommand(26, params, accountId));
        } else if (action.equals("SENDPIC")) {
            // An exception whose message is CAMERA_USAGE_DELAY gets a wait-time error, and any
            // other exception a plain camera error; both branches clear the busy panel first.
            Log.log("Capturing was activated", 5);
            try {
                // Open the camera
                CameraManager camera = CameraManager.getInstance();
                camera.open(accountId, true);
                Log.log("Camera created", 2);

                // First show the busy panel
                Dialogs.getInstance().setProgress(accountId, true);
                camera.acquire();
                Log.log("Camera started", 2);

            } catch (Exception e) {
                long idleTime = CameraManager.getInstance().getIdleTime();
                if ("CAMERA_USAGE_DELAY".equals(e.getMessage())) {
                    // Calculate and show error message
                    Dialogs.getInstance().setProgress(accountId, false);
                    // The remaining wait is CameraUsageDelay (default 30000) minus the camera's
                    // idle time. With an idle time of 12000 that is 18000, shown as 18 followed by
                    // the prefix text after its '$'.
                    long remaining = Settings.getInstance().getInt("CameraUsageDelay", 30000) - idleTime;
                    Hashtable error = new Hashtable();
                    String waitTime = Strings.getString(accountId,
                            Strings.cameraDelayPrefix);
                    waitTime = (int) remaining / 1000 +
                            waitTime.substring(waitTime.indexOf('$') + 1, waitTime.length());
                    String str = Strings.getString(accountId, Strings.cameraErrorMessage) + ", " + waitTime;
                    error.put("title", Strings.getString(accountId, Strings.errorTitle));
                    error.put("text", str);
                    Dialogs.getInstance().show(accountId, 32, error);
                } else {
                    Dialogs.getInstance().setProgress(accountId, false);
                    Hashtable hash = new Hashtable();
                    hash.put("title", Strings.getString(accountId, Strings.errorTitle));
                    hash.put("text", Strings.getString(accountId, Strings.cameraErrorMessage));
                    Dialogs.getInstance().show(accountId, 32, hash);
                }

            }
        }
    }

    /**
     * Rebuilt every time the menu is opened. Entries that do not apply are null in a fixed-order
     * array, and back is left out while backBar is already the right command.
     */
    public ItemArrays buildMenu() {
        boolean textSelected = false;

        // Check whether a message with text is selected
        int selectedIndex = messageList.getSelectedIndex();
        if (messageList.getItems().length > 0 && selectedIndex > -1) {
            Component selectedComponent = messageList.getItems()[selectedIndex];

            if (selectedComponent != null && selectedComponent instanceof MessageItem) {
                MessageItem item = (MessageItem) selectedComponent;
                if (item.getText() != null) {
                    textSelected = true;
                }
            }
        }

        // -- Back
        ButtonPanel back = (this.commandLine.rightEntry == backBar) ? null : backAction;

        // Check if the contact is already in the contact list
        if (!AppContext.getStore(accountId).hasContact(contact.getId())) {
            addContactAction = new ButtonPanel(
                    new EventTask("ADD_CONTACT", this),
                    Strings.getString(accountId, Strings.addContactLabel));
        } else {
            addContactAction = null;
        }

        // Check if the contact is blocked
        if (AppContext.getStore(accountId).isBlocked(contact.getId())) {
            // A blocked contact gets only the UserAction 8 entry, and blockAction is cleared.
            blockAction = null;
            blockDeleteAction = new ButtonPanel(
                    new UserAction(accountId, 8, contact),
                    Strings.getString(accountId, Strings.blockLabel),
                    8
            );
        } else {
            blockDeleteAction = null;
            boolean enableBlockNoDelete = Settings.getInstance().getBoolean(accountId, "enableBlockWithoutDelete", true);
            Object entry = AppContext.getInstance().
                            getStore(accountId).
                    getBlockList().
                    get(contact.getId());

            // With blocking-without-delete disabled and the contact id in the block list map, the
            // entry is block and delete. Otherwise a contact outside the store can be blocked, and
            // a contact inside it only when enableBlockToAllContacts is on.
            if (!enableBlockNoDelete && entry != null) {
                blockAction = new ButtonPanel(
                        new EventTask("BLOCK_N_DELETE", this),
                        Strings.getString(accountId, Strings.blockNoDeleteLabel));
            } else {
                if (!AppContext.getStore(accountId).hasContact(contact.getId())) {
                    blockAction = new ButtonPanel(
                            new EventTask("BLOCK", this),
                            Strings.getString(accountId, Strings.blockContactLabel));
                } else {
                    boolean enableAll = Settings.getInstance().getBoolean(accountId, "enableBlockToAllContacts", false);
                    if (enableAll) {
                        blockAction = new ButtonPanel(
                                new EventTask("BLOCK", this),
                                Strings.getString(accountId, Strings.blockContactLabel));
                    }
                }
            }
        }
        // Check to send picture
        if (ChatManager.getInstance().canSendPicture(this.accountId, this.contact)) {
            sendPictureAction = new ButtonPanel(
                    new MenuCommand(24, accountId),
                    Strings.getString(accountId, Strings.sendPictureLabel),
                    -1,
                    2);
        } else {
            sendPictureAction = null;
        }

        // Add call button
        boolean enableCallContact = Settings.getInstance().getBoolean(accountId, "enableCallContact", false);
        String phone = contact.getPhoneNumber();
        // The call entry needs enableCallContact and a non-empty phone number.
        if (enableCallContact && phone != null && !phone.equals("")) {
            callAction = new ButtonPanel(
                    new UserAction(accountId, 49, phone),
                    Strings.getString(accountId, Strings.callLabel));
        }

        // -- Assemble
        ButtonPanel[] items = {
                textSelected ?  textActivatedAction : null,
                sendAction,
                sendPictureAction,
                smileyAction,
                addContactAction,
                quickTextAction,
                blockAction,
                blockDeleteAction,
                callAction,
                back,
                endAction,
                signOutAction,
                exitAction
        };
        return new ItemArrays(items);
    }

    /**
     * The while loop exists for the last-time row: whenever the row is added to or removed from
     * inputPanel, the chat is fetched again and the check repeats. For example, the first pass
     * finds a time while the row is hidden, adds the row and continues; the second pass sees
     * lastTimeShown true and breaks. Returns true when a chat exists, false otherwise.
     */
    private boolean loadConversation(boolean update) {
        // Load the related chat thread
        ChatEntry chat;
        while (true) {
            chat = ChatManager.getInstance().getChat(accountId, contact.getId());

            // Show last time value
            if (showLastTime) {
                String time;
                if (chat != null && (time = StringUtil.format(chat.getLastTime(), 0)) != null) {
                    lastTimeText.setText(Strings.format(accountId, Strings.lastTimeFormat, time));

                    if (!lastTimeShown) {
                        inputPanel.setItemsAt(new Component[]{lastTimeText, inputField}, 1);
                        lastTimeShown = true;

                        if (getFocused().equals(inputPanel)) {
                            // Focus is set again so it follows the input panel's new items.
                            setFocus(inputPanel);
                        }

                        content.layout();
                        continue;
                    }
                } else if (lastTimeShown) {
                    inputPanel.setItems(new Component[]{inputField});
                    lastTimeShown = false;

                    inputPanel.layout();
                    continue;
                }
            }
            break;
        }

        if (chat != null) {
            // Reload the entire view
            if (!update) {
                // A full load empties the list and marks the chat read before the messages are
                // added again.
                messageList.setItems(new Component[0]);
                chat.markRead();
            }

            // Iterate over all the messages, adding them to the screen
            StoredMessage entry;
            while ((entry = chat.nextMessage()) != null) {
                MessageItem item;

                // Skip messages already shown during updates
                if (update && !entry.isUnsent()) {
                    // During an update only entries whose isUnsent returns true are added; all
                    // others count as already shown.
                    continue;
                }

                // Build a status message, contact messages, or own messages
                if (entry.getType() == 16) {
                    // An error message from the error code
                    int errorCode = Integer.parseInt(entry.getSender());
                    // Type 16 entries keep an error code in the sender field, which is parsed and
                    // turned into a message for this account.
                    String error = ErrorCodes.getMessage(errorCode, accountId);
                    item = buildStatusMessage(error, -2);

                } else if (entry.isDeleted()) {
                    // Deleted entries show their sender text as a -1 status line.
                    item = buildStatusMessage(entry.getSender(), -1);

                } else if (entry.isRead()) {
                    // A contact message
                    item = buildMessage(contact, entry.getTimestamp(), entry.getText());

                } else {
                    // An own message
                    item = buildMessage(null, entry.getTimestamp(), entry.getText());
                }

                // Add the message
                messageList.addItem(item);
            }

            // Mark the chat as read
            // Updates the read state and clears the contact's unread count after every load,
            // update included.
            AppContext.getStore(accountId).updateReadState(chat.getReadState());
            AppContext.getStore(accountId).clearUnread(contact.getId());

            ContactStore.getInstance(accountId).setChanged(true);
            return true;
        }

        // Report contact as empty
        return false;
    }

    /**
     * The status line is added at once. setPendingRefresh(true) then refreshes immediately if this
     * is the current screen, and otherwise leaves a pending refresh for the next activation.
     */
    public void appendStatus(String message) {
        // Add the status message
        MessageItem item = buildStatusMessage(message, -2);
        messageList.addItem(item);

        // Refresh the entire screen
        setPendingRefresh(true);
        this.content.layout();
    }

    /**
     * An immediate refresh needs both now and this screen being current; in every other case only
     * the flag is set.
     */
    public void setPendingRefresh(boolean now) {
        if (now && isCurrentScreen()) {
            refresh(true);
            AppController.getInstance().refresh();
        } else {
            this.refreshPending = true;
        }
    }

    public Contact2 getContact() {
        return this.contact;
    }

    /** Send, the first entry of the editor menu. */
    public ButtonPanel getMenuItem() {
        return sendAction;
    }

    /**
     * Appends to the existing input instead of replacing it.
     */
    public void setInputText(String text) {
        inputField.appendText(text);
    }

    /**
     * The order matters. Numeric keys go straight to handleKey, fire on an empty input opens the
     * editor menu, and then the base screen's panels get the key. Only if none used it and the
     * input is empty does left at the first chat or right at the last one switch chat (direction 2
     * for left, 1 for right) and reset the contact store.
     */
    public boolean handleKeyPressed(int keyCode) {
        if (KeypadSettings.isNumericKey(keyCode)) {
            return handleKey(keyCode);
        }

        // Fire on the empty input field opens the editor menu (MenuCommand 27).
        if (keyCode == -5 && getFocused() == inputPanel) {
            AppController.getInstance().commitInput();
            // A non-empty input lets fire fall through to the panels.
            if (inputField.getText().length() == 0) {
                Task.execute(new MenuCommand(27, accountId));
                return true;
            }
        }

        // Let panels handle it first
        if (super.handleKeyPressed(keyCode)) {
            return true;
        }

        if (inputField.getText().length() == 0) {
            boolean moveFocus = false;
            int focusDirection = 0;
            // Left / Right
            if (keyCode == -3) {
                moveFocus = ContactStore.getInstance(accountId).isFirst();
                focusDirection = 2;

            } else if (keyCode == -4) {
                moveFocus = ContactStore.getInstance(accountId).isLast();
                focusDirection = 1;
            }

            if (moveFocus) {
                ContactStore.getInstance(accountId).switchChat(focusDirection);
                ContactStore.getInstance(accountId).reset();
                return true;
            }
        }
        return false;
    }

    public SelectionHandler getSoftKeyBar() {
        // The contact store acts as soft key bar only while the input holds text; otherwise null
        // is returned.
        if (inputField.getText().length() > 0) {
            return ContactStore.getInstance(accountId);
        }
        return null;
    }

    public void onScreenChanged(Displayable2 panel, boolean active) {
        // Only activation is handled. super.onScreenChanged is not called on deactivation.
        if (active) {
            ContactStore.getInstance(accountId).setNotify(false);

            // With unread messages for the account, the contact store is set to load more before
            // the base handler runs.
            if (ChatManager.getUnreadCount(accountId) > 0) {
                ContactStore.getInstance(accountId).setLoadingMore(true);
            }
            super.onScreenChanged(panel, active);
        }
    }

    /**
     * If focus is not on the input panel, it returns there first: the contact store's loading flag
     * is cleared, a refresh is scheduled and the list scrolls to its end. The key then goes to the
     * text field, so typing a digit while reading jumps to the input.
     */
    public boolean handleKey(int keyCode) {
        if (getFocused() != inputPanel) {
            if (ContactStore.getInstance(accountId).isLoading()) {
                ContactStore.getInstance(accountId).setLoading(false);
            }
            messageList.setFocused(false);
            setPendingRefresh(true);
            messageList.scrollTo(Integer.MAX_VALUE);
            setFocus(inputPanel);
        }

        // Pass keys to our text field
        return inputField.handleKeyPressed(keyCode);
    }

    /**
     * The same focus return as handleKey, without passing on a key; the emoticon branch calls it
     * after appending to the input.
     */
    public void showConversation() {
        if (getFocused() != inputPanel) {
            if (ContactStore.getInstance(accountId).isLoading()) {
                ContactStore.getInstance(accountId).setLoading(false);
            }
            messageList.setFocused(false);
            setPendingRefresh(true);
            messageList.scrollTo(Integer.MAX_VALUE);
            setFocus(inputPanel);
        }
    }
}
