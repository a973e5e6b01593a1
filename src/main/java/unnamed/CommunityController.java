/*
 * Keeps one community's sign-in profile and display preferences, stores them as a fixed-order
 * record, and turns the session's callbacks into dialogs and screen changes. Login, logout and
 * property requests go out through the PreferenceStore held in session, and some ids they return
 * are kept in pendingIndex. Events that carry a matching requestId then close that request's
 * progress screen instead of only showing a popup. Contact properties arrive through
 * onContactPropertiesReceived and are cached in contactProperties, which the avatar, status, mood
 * and display-name getters read. prepareLoginCache and reconnect set firstTimeLogin and
 * seamlessPending, which later change what onLoginDone, onLoginError and canLoginSeamlessly do.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CommunityController implements CommunityListener {
    /**
     * Session for this community: it starts login, logout, property requests and transfers, and
     * turns request ids into codes and message text through getSettingAt and getKeyAt.
     */
    private PreferenceStore session;
    /**
     * Index passed to every Settings, Strings, AppContext and Dialogs call made here, and the
     * numeric suffix of getRecordName.
     */
    private int communityId;
    /**
     * User the login cache belongs to; reconnect and canLoginSeamlessly compare it with userName
     * through StringUtil.isSameUser.
     */
    private String savedUser;
    /**
     * True for a login by a user not cached on this device; it decides whether onLoginDone offers
     * the address-book import and whether onContactPropertiesReceived opens screen 40.
     */
    private boolean firstTimeLogin = false;
    private boolean startupDone = false;
    private String userName;
    private String password;
    private boolean savePassword;
    private boolean autoLogin;
    /**
     * Makes broadcastWelcome act once for the life of this object.
     */
    private boolean broadcastSent;
    /**
     * Passed unchanged to session.login by reconnect and persisted by write.
     */
    private int sessionMode;
    private boolean ready;
    private boolean notifyOnMessage;
    private boolean audibleAlerts;
    private boolean notifyOnline;
    private boolean showOffline;
    private boolean groupsMode;
    private String pendingRoom;
    /**
     * Ids of property requests that loadContact started from the list view. Key and value are the
     * same Integer, so contains (which checks values) and containsKey both find them.
     * onContactFailure stays silent for these ids.
     */
    private Hashtable pendingRequests;
    /**
     * Holds Strings.SETTING_COUNT entries. clear fills them from Strings, and read and write store
     * every slot in index order.
     */
    private String[] stringSettings = new String[Strings.SETTING_COUNT];
    private boolean vibrateOnNudge;
    /**
     * Id of the request this controller is waiting on, or -1 when there is none. Callbacks compare
     * their requestId or code with it to decide whether an event answers that request.
     */
    private int pendingIndex = -1;
    /**
     * User id to the Vector received for that contact. Slots read here: 1 avatar (received as a
     * String, replaced by decoded bytes), 2 user id, 3 display name, 4 status, 5 mood and 7 a
     * Boolean that asks for the account dialog.
     */
    private Hashtable contactProperties;
    /**
     * Monitor taken around the removal in removeContactProperties and the replace in
     * onContactPropertiesReceived.
     */
    private Object lock = new Object();
    private boolean propertiesPending = false;
    /**
     * Set when an upload or download starts here; onError and onDataDownloaded clear it.
     */
    private boolean downloading = false;
    /**
     * Persisted flag returned by canLoginSeamlessly for the cached user. prepareLoginCache sets
     * it, and cancelSeamlessLogin and clear reset it.
     */
    private boolean seamlessPending;
    /**
     * Set once screen 40 has been opened for the user's own properties and reset by onLogout.
     * onLoginError reads it on a first login with public identity enabled.
     */
    private boolean propertiesSent = false;
    /**
     * Cached Settings singleton, used in onContactPropertiesReceived; other methods call
     * Settings.getInstance directly.
     */
    private Settings settings = Settings.getInstance();

    /**
     * Both hashtables are created before register runs, so anything register triggers on this
     * object finds them non-null.
     */
    public CommunityController(int index, PreferenceStore store) {
        session = store;
        communityId = index;
        broadcastSent = false;
        contactProperties = new Hashtable();
        pendingRequests = new Hashtable();

        register();
    }

    public void setAutoLogin(boolean flag) {
        autoLogin = flag;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setSavePassword(boolean flag) {
        savePassword = flag;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setPendingRoom(String key) {
        pendingRoom = key;
    }

    public boolean isNotifyOnline() {
        return notifyOnline;
    }

    public void setNotifyOnline(boolean flag) {
        notifyOnline = flag;
    }

    public boolean isNotifyOnMessage() {
        return notifyOnMessage;
    }

    public void setNotifyOnMessage(boolean flag) {
        notifyOnMessage = flag;
    }

    public boolean isAudibleAlerts() {
        return audibleAlerts;
    }

    public boolean isShowOffline() {
        return showOffline;
    }

    public void setShowOffline(boolean flag) {
        showOffline = flag;
    }

    public boolean isGroupsMode() {
        return groupsMode;
    }

    public void setGroupsMode(boolean flag) {
        groupsMode = flag;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the live array, not a copy, so changes made through it are what write stores.
     */
    public String[] getStringSettings() {
        return stringSettings;
    }

    /**
     * index must lie in 0..Strings.SETTING_COUNT-1, or the array store throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setStringSetting(int index, String value) {
        stringSettings[index] = value;
    }

    /**
     * Sets all credentials in one call but leaves savedUser alone, so reconnect can still tell
     * whether the new name matches the cached user.
     */
    public void setLoginInfo(String userName,
                             String password,
                             boolean savePassword,
                             boolean autoLogin,
                             int mode) {
        this.userName = userName;
        this.password = password;
        this.savePassword = savePassword;
        this.autoLogin = autoLogin;
        sessionMode = mode;
    }

    public void setStatus(boolean autoLogin, int mode) {
        this.autoLogin = autoLogin;
        sessionMode = mode;
    }

    /**
     * Call before logging in. It records which user the cache belongs to, arms the seamless flag
     * read by canLoginSeamlessly, and sets firstTimeLogin, which onLoginDone,
     * onContactPropertiesReceived and onLoginError all read. reconnect calls it for a user not
     * signed in on this phone before.
     */
    public void prepareLoginCache() {
        // The cache now belongs to the name being logged in, so the next reconnect with the same
        // name takes the clearFirstTimeLogin branch.
        savedUser = userName;
        firstTimeLogin = true;
        seamlessPending = true;
    }

    public void cancelSeamlessLogin() {
        seamlessPending = false;
    }

    /**
     * The result depends on whether userName matches the cached user. Example: userName "bob" and
     * savedUser "bob" return seamlessPending. A different or null userName returns the
     * seamlessLogin setting, which defaults to false.
     */
    public boolean canLoginSeamlessly() {
        boolean useSeamlessLogin = Settings.getInstance().getBool(communityId, "seamlessLogin", false);

        if (userName != null && StringUtil.isSameUser(userName, savedUser, communityId)) {
            // An empty name that counts as the cached user never logs in seamlessly while the
            // setting is on, even if seamlessPending is true.
            if (useSeamlessLogin && userName.equals("")) {
                return false;
            }

            return seamlessPending;
        }

        if (useSeamlessLogin) {
            return true;
        }

        return false;
    }

    /**
     * This and the next three feature checks read the community's Settings on every call and
     * default to false when a key is absent.
     */
    public boolean supportsAvatars() {
        return Settings.getInstance().getBool(communityId, "avatarSupport", false);
    }

    public boolean supportsProperties() {
        return Settings.getInstance().getBool(communityId, "propertiesSupport", false);
    }

    public boolean supportsNudge() {
        return Settings.getInstance().getBool(communityId, "enableNudge", false);
    }

    public boolean handlesGroups() {
        return Settings.getInstance().getBool(communityId, "handleGroups", false);
    }

    public boolean isVibrateOnNudge() {
        return vibrateOnNudge;
    }

    public void setVibrateOnNudge(boolean vibrateOnNudge) {
        this.vibrateOnNudge = vibrateOnNudge;
    }

    /**
     * Falls back to the built-in pattern when the community defines none.
     */
    public String getNudgePattern() {
        return Settings.getInstance().getString(communityId, "nudgePattern", "( ( Nudge ) )");
    }

    public boolean supportsGroupMode() {
        // Group mode needs both the user's groupsMode preference and the community's handleGroups
        // capability.
        if (isGroupsMode() && handlesGroups()) {
            return true;
        } else {
            return false;
        }
    }

    public void setSessionMode(int mode) {
        sessionMode = mode;
    }

    public int getSessionMode() {
        return sessionMode;
    }

    public void setReady(boolean flag) {
        ready = flag;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Passes this object to KeyMap.loadFromStore. Any exception is swallowed, so construction
     * finishes with the field defaults when loading fails.
     */
    public void register() {
        try {
            KeyMap.loadFromStore(this);
        } catch (Exception e) {

        }
    }

    /**
     * Passes this object to KeyMap.saveToStore; a failed save is swallowed and reported nowhere.
     */
    public void unregister() {
        try {
            KeyMap.saveToStore(this);
        } catch (Exception e) {

        }
    }


    /**
     * Restores defaults and leaves every String field non-null, so write can run straight
     * afterwards.
     */
    public void clear() {
        userName = "";
        password = "";
        savePassword = false;
        autoLogin = false;
        savedUser = "";
        // The notification and display defaults come from the community's Settings, with the
        // literal given as the fallback for each key.
        notifyOnMessage = Settings.getInstance().getBool(communityId, "notifyWhenReceivingMessage", true);

        audibleAlerts = Settings.getInstance().getBool(communityId, "AudibleAlertsInActiveConversation", false);

        notifyOnline = Settings.getInstance().getBool(communityId, "notifyContactsComeOnline", true);

        vibrateOnNudge = Settings.getInstance().getBool(communityId, "notifyNudgeVibration", true);
        showOffline = Settings.getInstance().getBool(communityId, "showOfflineContacts", true);
        groupsMode = Settings.getInstance().getBool(communityId, "groupsMode", true);
        pendingRoom = "";
        ready = false;
        seamlessPending = false;
        // -1 means no request is pending, so no callback's requestId can match until a new id is
        // stored.
        setPendingIndex(-1);

        // Slot i gets the string at Strings key SETTING_KEY_BASE + i; for example slot 2 reads
        // SETTING_KEY_BASE + 2.
        for (int i = 0; i < Strings.SETTING_COUNT; i++) {
            stringSettings[i] = Strings.get(Strings.SETTING_KEY_BASE + i);
        }
    }

    /**
     * For communityId 3 this returns "community3", one record name per community.
     */
    public String getRecordName() {
        return "community" + communityId;
    }

    /**
     * Reads fields in exactly the order write writes them. Adding, removing or reordering a
     * field on one side shifts every later read, and an older record then fails with an
     * IOException or loads wrong values.
     */
    public void read(DataInputStream dis) throws IOException {
        userName = dis.readUTF();
        password = dis.readUTF();
        savePassword = dis.readBoolean();
        autoLogin = dis.readBoolean();
        savedUser = dis.readUTF();
        notifyOnMessage = dis.readBoolean();
        audibleAlerts = dis.readBoolean();
        notifyOnline = dis.readBoolean();
        showOffline = dis.readBoolean();
        groupsMode = dis.readBoolean();
        pendingRoom = dis.readUTF();
        // The stored request id comes back too, so after a load callbacks still compare against
        // the id that was pending when the record was written.
        setPendingIndex(dis.readInt());
        vibrateOnNudge = dis.readBoolean();
        sessionMode = dis.readInt();
        ready = dis.readBoolean();

        for (int i = 0; i < Strings.SETTING_COUNT; i++) {
            stringSettings[i] = dis.readUTF();
        }

        // Last field, matching the last writeBoolean in write.
        seamlessPending = dis.readBoolean();
    }

    /**
     * Field order here is the record layout and must match read exactly.
     * DataOutputStream.writeUTF throws on a null String and on text over 65535 encoded bytes, so
     * userName, savedUser, pendingRoom and every stringSettings slot must be non-null before this
     * runs; clear and read both leave them non-null.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeUTF(userName);

        // An unsaved password still takes a slot, written as "", so the read order in read
        // stays aligned.
        if (savePassword) {
            dos.writeUTF(password);
        } else {
            dos.writeUTF("");
        }
        // autoLogin is stored as true only together with a saved password. Example: savePassword
        // false and autoLogin true write "", false, false, and read then restores autoLogin as
        // false.
        dos.writeBoolean(savePassword);
        if (savePassword) {
            dos.writeBoolean(autoLogin);
        } else {
            dos.writeBoolean(false);
        }
        dos.writeUTF(savedUser);
        dos.writeBoolean(notifyOnMessage);

        dos.writeBoolean(audibleAlerts);
        dos.writeBoolean(notifyOnline);
        dos.writeBoolean(showOffline);
        dos.writeBoolean(groupsMode);
        dos.writeUTF(pendingRoom);
        // The pending request id is part of the record, so it survives a save and load.
        dos.writeInt(getPendingIndex());
        dos.writeBoolean(vibrateOnNudge);
        dos.writeInt(sessionMode);
        dos.writeBoolean(ready);

        // Writes exactly SETTING_COUNT entries, the same count read reads back. Changing
        // SETTING_COUNT changes the record layout.
        for (int i = 0; i < Strings.SETTING_COUNT; i++) {
            dos.writeUTF(stringSettings[i]);
        }

        dos.writeBoolean(seamlessPending);
    }

    /**
     * Only pushes the flag to AppContext for this community; performLogout and onLoginDone call
     * it.
     */
    public void notifyOnlineChanged(boolean flag) {
        AppContext.getInstance().setLoggedIn(communityId, flag);
    }

    /**
     * Connection state is whatever session.isLoaded reports.
     */
    public boolean isConnected() {
        return session.isLoaded();
    }

    public PreferenceStore getSession() {
        return session;
    }

    public String getTitle() {
        return Strings.get(communityId, Strings.TITLE);
    }

    /**
     * A name matching the cached user only clears firstTimeLogin; any other name arms the cache
     * through prepareLoginCache. unregister then saves the profile before session.login runs, and
     * the id login returns becomes pendingIndex.
     */
    public void reconnect() {
        if (StringUtil.isSameUser(userName, savedUser, communityId)) clearFirstTimeLogin(false); else prepareLoginCache();
        unregister();
        setPendingIndex(session.login(userName, password, sessionMode, savePassword));
    }

    /**
     * Blanks the credentials first, so the name passed to reconnect's user check and to
     * session.login is "".
     */
    public void resetAndReconnect() {
        userName = "";
        password = "";
        reconnect();
    }

    /**
     * Splits the comma-separated "domains" setting, taking 1-based tokens 1..count into slots
     * 0..count-1. When countTokens gives 0 the method returns null rather than an empty array, so
     * callers must check for null.
     */
    public String[] getDomains() {
        String domains = Settings.getInstance().getString(communityId, "domains", "");
        int count = StringUtil.countTokens(domains, ',');

        if (count == 0) {
            return null;
        }

        String[] result = new String[count];

        for (int i = 1; i <= count; i++) {
            result[i - 1] = StringUtil.getToken(domains, ',', i);
        }

        return result;
    }

    /**
     * Tears down the UI for this community in a fixed order. It marks it offline, opens screen 2
     * (refreshing only when the current screen belongs to this community), resets its contact list
     * and dismisses its dialog. With clean it also clears the progress indicator; onLogout passes
     * true, onCloseByServer false. Finally it queues action 23, clears the logged-in flag once
     * more and refreshes the active community's list.
     */
    private void performLogout(boolean clean) {
        notifyOnlineChanged(false);
        AppContext.getInstance().open(communityId, 2);

        if (communityId == AppController.getInstance().getCurrent().screenId) {
            AppContext.getInstance().refresh();
        }

        ContactList2.getInstance(communityId).reset();

        SignInScreen.requestPasswordFocus(communityId);
        Dialogs.getInstance().dismiss(communityId);

        if (clean) {
            Dialogs.getInstance().setProgress(communityId, false);
        }

        Task.execute(new UserAction(communityId, 23));
        AppContext.getInstance().setLoggedIn(communityId, false);
        ContactList2.getInstance(AppContext.getActiveId()).handleEvent(true);
    }

    /**
     * null is always rejected. The extra check depends on which AppContext field constant equals
     * communityId, and StringUtil.isValidFor has the last word.
     */
    public boolean isValidInput(String input) {
        if (input == null) {
            return false;
        }

        if (communityId == AppContext.FIELD_USERNAME) {
            if (input.length() == 0) {
                return false;
            }
        } else if (communityId == AppContext.FIELD_NUMBER) {
            try {
                // Parsing in base 10 accepts "12345" but rejects "12a" and "", since parseLong
                // throws NumberFormatException on both.
                Long.parseLong(input, 10);
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else if (communityId == AppContext.FIELD_EMAIL) {
            // An '@' at index 1 or later is needed: "a@b" passes, while "@b" (index 0) and "ab"
            // (index -1) fail.
            if (input.indexOf("@") < 1) {
                return false;
            }
        } else if (communityId == AppContext.FIELD_NAME) {
            if (input.length() == 0) {
                return false;
            }
        }

        return StringUtil.isValidFor(input, communityId);
    }

    /**
     * Cached properties in list view mean no new request: an open details screen or conversation
     * for that contact is only refreshed. Otherwise properties are requested, and list-view
     * request ids are kept in pendingRequests so onContactFailure stays silent for them.
     */
    public void loadContact(String contact, boolean listView) {
        if (listView && contactProperties.containsKey(contact)) {
            ((Vector) contactProperties.get(contact)).elementAt(1);
            Displayable2 current = AppController.getInstance().getCurrent();
            Contact2 ci = ChatManager.getInstance().getContact(contact, communityId);

            if (current instanceof ContactDetailsScreen && StringUtil.isSameUser(contact, ((ContactDetailsScreen) current).getContact().getId(), communityId)) {
                ((ContactDetailsScreen) current).setActive(true);
            } else if (current instanceof ConversationScreen && ((ConversationScreen) current).getContact() == ci) {
                ((ConversationScreen) current).setPendingRefresh(true);
            }
        } else {
            int id = session.requestProperties(contact, false);
            if (listView) {
                pendingRequests.put(new Integer(id), new Integer(id));
            }
        }
    }

    /**
     * The user's own avatar comes from the session and others from slot 1 of the cached
     * properties. A slot still holding a String makes the cast throw, which the first catch turns
     * into null. A null imageData makes imageData.length throw inside the second try, which also
     * returns null.
     */
    public Image getAvatarImage(String contact) {
        byte[] imageData = null;
        try {
            if (StringUtil.isSameUser(contact, userName, communityId)) {
                imageData = session.getOwnAvatar();
            } else if (contactProperties.containsKey(contact)) {
                Vector v = (Vector) contactProperties.get(contact);
                imageData = (byte[]) v.elementAt(1);
            }

        } catch (Exception ex) {

            return null;
        }
        try {
            return Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            Log.log("Illegal XML rsponse from server. Tags: <DirectContent> + <ContentType>", 5);
            return null;
        }  catch (Throwable t) {
            Log.logException(this, t, t.getMessage());
            return null;
        }
    }

    /**
     * Status is slot 4 of the cached vector; an uncached contact gives "" rather than null.
     */
    public String getContactStatus(String contact) {
        if (contactProperties.containsKey(contact)) {
            Vector v = (Vector) contactProperties.get(contact);
            return (String) v.elementAt(4);
        } else {
            return "";
        }
    }

    /**
     * Mood is slot 5 of the cached vector, and "" when the contact is not cached.
     */
    public String getContactMood(String contact) {
        if (contactProperties.containsKey(contact)) {
            Vector v = (Vector) contactProperties.get(contact);
            return (String) v.elementAt(5);
        } else {
            return "";
        }
    }

    /**
     * Display name is slot 3 of the cached vector, and "" when the contact is not cached.
     */
    public String getContactDisplayName(String contact) {
        if (contactProperties.containsKey(contact)) {
            Vector v = (Vector) contactProperties.get(contact);
            return (String) v.elementAt(3);
        } else {
            return "";
        }
    }

    public void setPendingIndex(int pendingIndex) {
        this.pendingIndex = pendingIndex;
    }

    public int getPendingIndex() {
        return this.pendingIndex;
    }

    public void refreshAccount(boolean transientOff) {
        // The logout id is stored on the controller AppContext returns for communityId, so
        // callbacks compare it as the pending request.
        AppContext.getCommunity(communityId).setPendingIndex(session.logout(true));
    }

    /**
     * Taking the lock keeps this removal from interleaving with the remove-then-put in
     * onContactPropertiesReceived.
     */
    public void removeContactProperties(String contact) {
        synchronized (lock) {
            contactProperties.remove(contact);
        }
    }

    public void clearContactProperties() {
        contactProperties.clear();
    }

    public void clearFirstTimeLogin(boolean flag) {
        firstTimeLogin = false;
    }

    /** Cancels the running search: its answer, and the room it would create, are dropped. */
    public void skipNextSearchResult() {
        // The session is told to settle the request with false, and clearing pendingIndex then
        // stops later callbacks from matching its id.
        session.settleRequest(pendingIndex, false);
        pendingIndex = -1;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * The same downloading flag covers uploads; onError or onDataDownloaded clears it.
     */
    public void uploadFile(String fileName, InputStream stream, long timestamp, String mimeType, String to, long length) {
        downloading = true;
        session.uploadPicture(fileName, stream, timestamp, mimeType, to, length);
    }

    /**
     * onDataDownloaded acts only when its requestId equals pendingIndex, so the returned id has to
     * be stored there through setPendingIndex for the result to be shown.
     */
    public int startDownload(String url) {
        downloading = true;

        return session.download(url);
    }

    /**
     * State 5 takes its own path: the transaction maps to a code and message, and the method shows
     * a dialog, opens screen 2 and returns. For other states with a real transaction it builds a
     * status line and appends it to an AlertScreen of this community while the session is still
     * logging in. A transaction of -1 is only logged.
     */
    public void onTransactionState(int transaction, int state) {
        String message;

        if (state == 5) {
            Hashtable data = new Hashtable();
            AppContext aCtx = AppContext.getInstance();
            int code = session.getSettingAt(transaction);
            message = session.getKeyAt(code);
            String title = Strings.get(communityId, Strings.TITLE);
            // Each "$" in the message becomes the community title.
            message = StringUtil.replace(message, "$", title);
            data.put("title", title);

            // Codes above 99 are shown to the user: 404 adds "\n(code: 404)", while 42 adds
            // nothing.
            if (code > 99) {
                message += "\n(code: " + code + ")";
            }

            data.put("text", message);

            data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));
            Dialogs.getInstance().show(communityId, 32, false, data);
            aCtx.open(communityId, 2);
            aCtx.refresh();
            return;
        }
        message = "";

        if (transaction != -1) {
            boolean updateStatus = false;
            Displayable2 current;
            String title;

            // Platform type 0 shows the title prefix and the user name whatever the state. Other
            // platforms map states 0, 2, 3 and 4 to text, and any other state leaves message as
            // "".
            if (StyleManager.platformType == 0) {
                title = Strings.get(communityId, Strings.TEXT_STATUS_PREFIX);
                title = StringUtil.replace(title, "$", Strings.get(communityId, Strings.TITLE));
                message = title + " " + userName;
            } else {
                switch (state) {
                    case 0:
                        message = Strings.get(communityId, Strings.STATE_NONE);
                        break;

                    case 2:
                        message = Strings.get(communityId, Strings.STATE_LOGIN_FAILED);
                        // Only state 2 on a non-zero platform clears the alert's command line
                        // below.
                        updateStatus = true;
                        break;

                    case 3:
                        message = Strings.get(communityId, Strings.STATE_SENDING);
                        break;

                    case 4:
                        message = Strings.get(communityId, Strings.STATE_RECEIVING);
                        break;

                    default:
                        break;
                }
            }

            Log.log("on state: [" + message + "]", 5);
            current = AppController.getInstance().getCurrent();

            if (current.screenId == communityId) {
                if (current instanceof AlertScreen && session.isLoggingIn()) {
                    ((AlertScreen) current).appendStatus(message);

                    if (updateStatus) {
                        current.commandLine = new Command2(null, null);
                    }
                }
            }

            AppController.getInstance().refresh();
        }

        Log.log("Transaction State " + transaction + " state " + state, 4);
    }

    /**
     * On the first call only: with billing active one prompt goes to this community. Otherwise
     * screen 47 opens on every account index from 0 to accountCount-1, all sharing one data table,
     * and each is set to mode 0.
     */
    public void broadcastWelcome() {
        if (!broadcastSent) {
            broadcastSent = true;

            Hashtable data = new Hashtable();

            data.put("TEXT", Strings.get(Strings.TEXT_PROCESSING));

            if (BillingController.isActive()) {
                BillingController.showPrompt(communityId, 47, data, 1);
            } else {
                for (int i = 0; i < AppContext.accountCount; i++) {
                    AppContext.getInstance().open(i, 47, data);
                    AppContext.getInstance().setMode(i, 0);
                }
            }
        }
    }

    /**
     * The community is marked online, its contact store loaded and its list shown before any
     * first-login dialog.
     */
    public void onLoginDone() {
        Log.log("Login Done", 4);
        notifyOnlineChanged(true);

        ContactStore store = ContactStore.getInstance(communityId);
        store.load();

        ContactList2 cl = ContactList2.getInstance(communityId);
        cl.show();

        AppContext.getInstance().setLoggedIn(communityId, true);

        // Action 3 is queued in every path except a first login with import enabled and public
        // identity enabled. The progress indicator stays on only for first logins with public
        // identity enabled.
        if (firstTimeLogin) {
            boolean enableImport = Settings.getInstance().getBool(communityId, "enableImportAddressBook", false);

            if (enableImport) {
                Hashtable data = new Hashtable();

                data.put("text", Strings.get(communityId, Strings.TEXT_IMPORT_ADDRESS_BOOK));
                data.put("title", Strings.get(communityId, Strings.TITLE));
                // The import question offers action 31 for yes and action 98 for no.
                data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_YES), new UserAction(communityId, 31)), new MenuEntry(Strings.get(communityId, Strings.BUTTON_NO), new UserAction(communityId, 98))));

                Dialogs.getInstance().show(communityId, 32, data);

                boolean enablePublicIdentity = Settings.getInstance().getBool(communityId, "enablePublicIdentity", false);

                if (!enablePublicIdentity) {
                    Dialogs.getInstance().setProgress(communityId, false);
                    Task.execute(new UserAction(communityId, 3));
                }
            } else {
                boolean enablePublicIdentity = Settings.getInstance().getBool(communityId, "enablePublicIdentity", false);

                if (!enablePublicIdentity) {
                    Dialogs.getInstance().setProgress(communityId, false);
                }

                Task.execute(new UserAction(communityId, 3));
            }

            AppContext.getInstance().refresh();
        } else {
            Dialogs.getInstance().setProgress(communityId, false);
            Task.execute(new UserAction(communityId, 3));
        }

        // With seamless login the name the server reports for the own contact replaces userName,
        // and unregister saves it at once.
        boolean useSeamlessLogin = Settings.getInstance().getBool(communityId, "seamlessLogin", false);

        if (useSeamlessLogin) {
            userName = session.getOwnContact().getId();
            unregister();
        }

        // The refresh goes to the active community's list, which can differ from this one.
        cl = ContactList2.getInstance(AppContext.getActiveId());
        cl.handleEvent(true);
    }

    public void onContactListUpdated() {
        Log.log("Contact List Updated", 4);

        ContactList2 cl = ContactList2.getInstance(communityId);

        // The list is updated with handleEvent(false) before the connection check below.
        cl.handleEvent(false);

        Displayable2 current;
        AlertScreen alertScreen;

        // When the session is not loaded and an AlertScreen is showing, that alert's entry data is
        // dropped.
        if (!isConnected()) {
            current = AppController.getInstance().getCurrent();

            if (current instanceof AlertScreen) {
                alertScreen = (AlertScreen) current;
                alertScreen.entry.data = null;
            }
        }
    }

    public void onNewMessage(String key) {
        Log.log("onNewMessage [" + key + "]", 4);
        // ChatManager stores the message under this community's id.
        ChatManager.getInstance().storeMessage(key, communityId);
    }

    /**
     * Only messages with a session record mark the entry unread and flag the matching open room for
     * refresh.
     */
    public void onNewChatMessage(String key) {
        Log.log("onNewChatMessage [" + key + "]", 4);

        // Inside this branch ChatManager must return an entry for a key the session knows as a
        // room, or setRead throws.
        if (session.findRoom(key) != null) {
            ContactEntry c = ChatManager.getInstance().getEntry(key, communityId);

            c.setRead(false);

            Displayable2 previous = AppController.getInstance().getCurrent();

            if (previous instanceof RoomScreen) {
                RoomScreen roomScreen = (RoomScreen) previous;

                if (StringUtil.isSameUser(roomScreen.getEntry().getId(), key, communityId)) {
                    roomScreen.setPendingRefresh(true);
                }
            }
        }
    }

    /**
     * The log stamp is the first 16 characters of Date.toString, which cover weekday, month, day
     * and hour:minute. Dialog 2 appears only while connected; the list is refreshed either way.
     */
    public void onAuthorizationRequest(String contactKey) {
        Log.log("onAuthorizationRequest [" +
                new Date(System.currentTimeMillis()).toString().substring(0, 16) +
                " + contactKey: " + contactKey + " ] ", 4);

        ContactList2.getInstance(communityId).handleEvent(false);

        if (isConnected()) {
            Dialogs.getInstance().show(communityId, 2, null);
        }
    }

    /**
     * session.getSearchKind picks the text or screen. With no results it leaves the community's
     * screen unless that is a PromptScreen or ContactList2, then shows an alert with the kind's
     * text. With results it opens the screen for that kind.
     */
    public void onSearchDone() {
        Log.log("Search Done", 4);

        Dialogs.getInstance().setProgress(communityId, false);

        Hashtable data = new Hashtable();
        Vector results = session.getSearchResults();

        int count = session.getSearchKind();

        if (results.size() == 0) {
            if (!(AppContext.getScreen(communityId) instanceof PromptScreen)) {
                if (!(AppContext.getScreen(communityId) instanceof ContactList2)) {
                    AppContext.getInstance().removeScreen(communityId);
                    AppContext.getInstance().popTo(communityId);
                }
            }

            data.put("title", Strings.get(communityId, Strings.TITLE));

            // Kinds 0 and 2 share one text, 1 and 3 each have their own, and any other kind leaves
            // "text" unset.
            switch (count) {
                case 0:
                case 2:
                    data.put("text", Strings.get(communityId, Strings.TEXT_NO_RESULTS_A));
                    break;

                case 1:
                    data.put("text", Strings.get(communityId, Strings.TEXT_NO_RESULTS_B));
                    break;

                case 3:
                    data.put("text", Strings.get(communityId, Strings.TEXT_NO_RESULTS_C));
                    break;

                default:
                    break;
            }

            data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));

            Dialogs.getInstance().show(communityId, 16, true, data);
        } else {
            data.put("results", results);
            count = session.getSearchKind();

            // Kind 0 opens screen 30, 1 opens 31 and 3 opens 49. Kind 2 opens nothing, but popTo
            // still runs.
            if (count == 0) {
                AppContext.getInstance().open(communityId, 30, data);
            } else if (count == 1) {
                AppContext.getInstance().open(communityId, 31, data);
            } else if (count == 3) {
                AppContext.getInstance().open(communityId, 49, data);
            }

            AppContext.getInstance().popTo(communityId);
        }
    }

    /**
     * Reports a result count: 7 gives "7" followed by the suffix string. Nothing is shown unless
     * the community's screen is an AlertScreen. Then a positive count shows a non-alert dialog and
     * opens screen 5, and zero or less removes the alert first and shows an alert dialog.
     */
    public void onSearchResultCount(int count) {
        Dialogs.getInstance().setProgress(communityId, false);

        Hashtable data = new Hashtable();

        data.put("title", Strings.get(communityId, Strings.TITLE));

        if (count > 0) {
            data.put("text", String.valueOf(count) + Strings.get(communityId, Strings.TEXT_COUNT_SUFFIX));
        } else {
            data.put("text", Strings.get(communityId, Strings.TEXT_NO_RESULTS));
        }

        data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));

        ContactList2.getInstance(communityId).handleEvent(false);

        if (AppContext.getScreen(communityId) instanceof AlertScreen) {
            if (count > 0) {
                Dialogs.getInstance().show(communityId, 32, false, data);
                AppContext.getInstance().open(communityId, 5);
                AppContext.getInstance().setMode(communityId, 0);
            } else {
                AppContext.getInstance().removeScreen(communityId);
                AppContext.getInstance().setMode(communityId, 0);
                Dialogs.getInstance().show(communityId, 32, true, data);
            }
        }
    }

    /**
     * How the outcome is shown depends on isAlert and on which screen belongs to this community. A
     * pending request matched by requestId closes its progress screen or opens screen 5. Other
     * cases fall back to a popup, whose command line depends on the screen underneath.
     */
    public void onContactAdded(int requestId, String contact, boolean isAlert) {
        Log.log("Contact Added [" + contact + "]", 4);

        ContactList2.getInstance(communityId).handleEvent(false);

        Hashtable data;
        boolean alert = true;

        // An AlertPanel of this community is removed here and pendingIndex is reset to -1, so the
        // requestId checks further down cannot match in this case.
        if (AppController.getInstance().getCurrent().screenId == communityId && AppController.getInstance().getCurrent() instanceof AlertPanel) {
            setPendingIndex(-1);
            AppContext.getInstance().removeScreen(communityId);
            alert = false;

        } else {
            Dialogs.getInstance().dismiss(communityId);
        }

        data = new Hashtable();
        data.put("title", Strings.get(communityId, Strings.TITLE_CONTACT));

        Contact2 contactItem = session.getItemByKey(contact);

        if (isAlert) {
            String text = Strings.get(communityId, Strings.TEXT_CONTACT_ADDED);

            // Only the first '%' is replaced by the contact key: "% added" gives "bob added" for
            // contact "bob".
            if (text.indexOf("%") != -1) {
                text = text.substring(0, text.indexOf('%')) + contact + text.substring(text.indexOf('%') + 1);
            }

            data.put("text", text);
        } else {
            String name = null;
            if (contactItem != null) {
                name = contactItem.getDisplayName();
            }
            // A missing contact record or an empty display name falls back to the raw contact key.
            if (name == null || name.equals("")) {
                name = contact;
            }

            data.put("text", name + " " + Strings.get(communityId, Strings.TEXT_ADDED_SUFFIX));
        }

        // Alert mode: a ToggleItem on screen queues action 99. A matching pending request over a
        // PendingActionScreen completes it, and anything else opens screen 5. An alert dialog
        // follows in every case.
        if (isAlert) {
            if (AppController.getInstance().getCurrentScreen() instanceof ToggleItem) {
                Task.execute(new UserAction(communityId, 99));
            } else if (requestId == getPendingIndex() && AppContext.getInstance().peekScreen(communityId) instanceof PendingActionScreen) {
                // The answer to the pending add: its progress screen goes, and the screen under it,
                // which started the add, finishes it.
                AppContext.getInstance().removeScreen(communityId);
                ((PendingActionScreen) AppContext.getScreen(communityId)).complete();
            } else {
                AppContext.getInstance().open(communityId, 5, null);
                AppContext.getInstance().refresh();
            }

            Dialogs.getInstance().show(communityId, 16, true, data);
        } else {
            // Non-alert reply to the pending request: a PendingActionScreen below is removed and
            // completed, a PromptScreen or ToggleItem leads to screen 5, and anything else is
            // removed. The dialog appears only if the session knows the contact.
            if (getPendingIndex() != -1) {
                if (requestId == getPendingIndex()) {
                    // the screen that started the request, under its progress screen
                    Displayable2 current = AppContext.getInstance().peekScreen(communityId);

                    if (current instanceof PendingActionScreen) {
                        AppContext.getInstance().removeScreen(communityId);
                        ((PendingActionScreen) current).complete();
                    } else if (current instanceof PromptScreen) {
                        AppContext.getInstance().open(communityId, 5, null);
                    } else if (current instanceof ToggleItem) {
                        AppContext.getInstance().open(communityId, 5, null);
                    } else {
                        AppContext.getInstance().removeScreen(communityId);
                    }

                    AppContext.getInstance().setMode(communityId, 0);

                    if (contactItem != null) {
                        Dialogs.getInstance().show(communityId, 32, true, data);
                    }

                    return;
                }
            }

            // Other non-alert events close an AlertScreen. On a PromptScreen the dialog's back
            // command runs action 100 instead of the default.
            if (AppContext.getScreen(communityId) instanceof AlertScreen) {
                AppContext.getInstance().removeScreen(communityId);
                AppContext.getInstance().refresh();
            } else {
                if (AppContext.getScreen(communityId) instanceof PromptScreen) {
                    data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK),
                                                                   new UserAction(communityId, 100)),
                                                     null));
                }
            }

            Dialogs.getInstance().show(communityId, 32, alert, data);
        }
    }

    /**
     * The contact is dropped from the chat manager before any dialog. A reply to the pending
     * request shows a non-alert dialog, removes the screen and returns. Other removals refresh a
     * RefreshableScreen and the list, then show an alert dialog.
     */
    public void onContactRemoved(int requestId, String contact) {
        Log.log("Contact Removed [" + contact + "]", 4);
        ContactList2.getInstance(communityId).handleEvent(false);

        // a removed contact that is still stored marks the store as changed
        if (ContactStore.getInstance(communityId).indexOf(contact) > -1) {
            ContactStore.getInstance(communityId).setChanged(true);
        }

        ChatManager.deleteItem(communityId, contact);

        Hashtable data;

        // For an AlertPanel of this community pendingIndex becomes -1, so the request-matching
        // branch below is skipped.
        if (AppController.getInstance().getCurrent().screenId == communityId && AppController.getInstance().getCurrent() instanceof AlertPanel) {
            setPendingIndex(-1);
        } else {
            Dialogs.getInstance().dismiss(communityId);
        }

        data = new Hashtable();

        String text = Strings.get(communityId, Strings.TEXT_REMOVED_SUFFIX);
        data.put("title", Strings.get(communityId, Strings.TITLE_CONTACT_REMOVED));
        data.put("text", contact + " " + text);
        data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));

        if (getPendingIndex() != -1) {
            if (requestId == getPendingIndex()) {
                Dialogs.getInstance().show(communityId, 32, false, data);
                AppContext.getInstance().removeScreen(communityId);
                AppContext.getInstance().setMode(communityId, 0);
                return;
            }
        }

        // The cast expects the community's screen to be a BaseScreen.
        BaseScreen current = (BaseScreen) AppContext.getScreen(communityId);

        if (current instanceof RefreshableScreen) {
            ((RefreshableScreen) current).refreshView();
        }

        ContactList2.getInstance(communityId).handleEvent(true);
        Dialogs.getInstance().show(communityId, 32, true, data);
    }

    /**
     * isAlert switches to the permanent-block text. The store is always marked changed, and an
     * open conversation is flagged for refresh at the end.
     */
    public void onContactBlocked(int requestId, String contact, boolean isAlert) {
        Log.log("Contact Blocked [" + contact + "]", 4);

        String text = Strings.get(communityId, Strings.TEXT_BLOCKED_SUFFIX);

        if (isAlert) {
            text = Strings.get(communityId, Strings.TEXT_BLOCKED_PERMANENT);
        }

        Hashtable data = new Hashtable();
        data.put("title", Strings.get(communityId, Strings.TITLE_BLOCKED));
        data.put("text", contact + " " + text);
        data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));
        Dialogs.getInstance().dismiss(communityId);
        // The first call passes false. The second passes true only when the contact list itself is
        // on screen.
        ContactList2.getInstance(communityId).handleEvent(false);

        ContactList2.getInstance(communityId).handleEvent(AppController.getInstance().getCurrent() instanceof ContactList2);
        ContactStore store = ContactStore.getInstance(communityId);
        store.setChanged(true);

        // A reply to the pending request shows a non-alert dialog and closes its screen; any other
        // block shows an alert dialog.
        if (getPendingIndex() != -1 && requestId == getPendingIndex()) {
            Dialogs.getInstance().show(communityId, 32, false, data);
            AppContext.getInstance().removeScreen(communityId);
            AppContext.getInstance().refresh();
        } else {
            Dialogs.getInstance().show(communityId, 32, true, data);
        }

        Displayable2 current = AppContext.getScreen(communityId);

        if (current instanceof ConversationScreen) {
            ((ConversationScreen) current).setPendingRefresh(true);
        }

    }

    /**
     * Unlike onContactBlocked, the dialog is always shown as an alert. A matching pending request
     * only removes its screen first.
     */
    public void onContactUnblocked(int requestId, String contact, boolean isAlert) {
        Log.log("Contact Unblocked [" + contact + "]", 4);

        ContactList2.getInstance(communityId).handleEvent(true);
        Dialogs.getInstance().dismiss(communityId);

        String text = Strings.get(communityId, Strings.TEXT_UNBLOCKED_SUFFIX);

        String title = Strings.get(communityId, Strings.TITLE_UNBLOCKED);

        if (isAlert) {
            text = Strings.get(communityId, Strings.TEXT_UNBLOCKED_PERMANENT);
            title = Strings.get(communityId, Strings.TITLE_UNBLOCKED_PERMANENT);
        }

        Hashtable data = new Hashtable();
        data.put("title", title);
        data.put("text", contact + " " + text);
        data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));

        if (getPendingIndex() != -1) {
            if (requestId == getPendingIndex()) {
                AppContext.getInstance().removeScreen(communityId);
                AppContext.getInstance().refresh();
            }
        }

        Dialogs.getInstance().show(communityId, 32, true, data);
        Displayable2 current = AppContext.getScreen(communityId);

        if (current instanceof ConversationScreen) {
            ((ConversationScreen) current).setPendingRefresh(true);
        }
    }

    public void onPresenceChanged(int presence) {
        // Presence changes are passed straight to this community's BillingController as a success.
        BillingController.getInstance(communityId).onBillingOk(presence);
    }

    /**
     * Only the first count entries are visited, and each has its own try, so a bad entry or a
     * count larger than the array only prints a stack trace for that index. The sound plays at
     * most once per call. It plays for the first visible, unblocked contact found while
     * notifyOnline is on.
     */
    public void onContactsPresence(String[] contacts, int count) {
        boolean hasNoteWorthy = false;

        for (int i = 0; i < count; i++) {
            try {
                // null or empty keys are skipped entirely, including the conversation refresh
                // check.
                if (contacts[i] == null || "".equals(contacts[i])) {
                    continue;
                }

                Contact2 c = session.getItemByKey(contacts[i]);
                if (c != null &&
                    !c.isBlocked()) {
                    if (c.isVisible()) {
                        if (AppContext.getCommunity(communityId).isNotifyOnline() && !hasNoteWorthy) {
                            SoundPlayer.getInstance().playAlternateSound();
                            hasNoteWorthy = true;
                        }
                    }
                }

                Displayable2 current = AppController.getInstance().getCurrent();

                if (current instanceof ConversationScreen && StringUtil.isSameUser(((ConversationScreen) current).getContact().getId(), contacts[i], communityId)) {
                    ((ConversationScreen) current).setPendingRefresh(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ContactList2.getInstance(communityId).handleEvent(true);
    }

    /**
     * Caches the received vector under its user id (slot 2) and then refreshes whichever open
     * screen shows that user. A null vector or empty id returns at once, leaving the cache and
     * pendingRequests unchanged. For the user's own record it may open screen 40 to publish the
     * public identity.
     */
    public void onContactPropertiesReceived(Vector data, int transaction) {
        String userID = null;

        if (data != null) {
            userID = (String) data.elementAt(2);
        }

        if (userID == null || userID.equals("")) {
            return;
        } else {
            // conversion of data from String to byte[]
            byte[] imageData = null;
            String dataString = (String) data.elementAt(1);
            boolean showOwnImage = settings.getBool(communityId, "loadOwnAvatar", false);

            // Slot 1 arrives as a String and is converted to bytes through StringUtil.base64Decode. A
            // null string leaves imageData null.
            if (dataString != null) {
                imageData = StringUtil.base64Decode(dataString.getBytes());
            }

            // With "loadOwnAvatar" on, the user's own image goes to the session. The cached vector
            // gets the bytes only when session.hasNoAvatar reports true; otherwise slot 1 keeps the
            // received String.
            if (StringUtil.isSameUser(userName, userID, communityId) && showOwnImage) {
                session.setOwnAvatar(imageData);
                if (session.hasNoAvatar(userID)) {
                    data.setElementAt(imageData, 1);
                }
            } else {
                data.setElementAt(imageData, 1);
            }
        }

        // Removing before put replaces the cached vector under the lock in one step for other lock
        // holders.
        synchronized (lock) {
            contactProperties.remove(userID);
            contactProperties.put(userID, data);
        }

        // Answered list-view requests leave pendingRequests, so a later failure with the same id
        // is shown again.
        if (pendingRequests.contains(new Integer(transaction))) {
            pendingRequests.remove(new Integer(transaction));
        }

        Displayable2 current = AppController.getInstance().getCurrent();
        Contact2 contact = ChatManager.getInstance().getContact(userID, communityId);

        if (current instanceof ContactDetailsScreen && StringUtil.isSameUser(userID, ((ContactDetailsScreen) current).getContact().getId(), communityId)) {
            ((ContactDetailsScreen) current).setActive(true);
        } else if (current instanceof ConversationScreen && ((ConversationScreen) current).getContact() == contact) {
            ((ConversationScreen) current).setPendingRefresh(true);
        } else if (StringUtil.isSameUser(userID, session.getOwnContact().getId(), communityId)) {
            boolean accountDialog = false;

            userDataUpdated();

            try {
                // A missing or non-Boolean slot 7 is logged and treated as false, but the
                // setElementAt below still needs the vector to have at least 8 slots.
                accountDialog = ((Boolean) data.elementAt(7)).booleanValue();
            } catch (Exception e) {
                Log.logException(this, e, "can't find XML property");
            }

            // Resetting slot 7 keeps a repeat delivery of the same vector from reopening the
            // account dialog through that flag.
            data.setElementAt(new Boolean(false), 7);

            boolean enablePublish = Settings.getInstance().getBool(communityId, "enablePublicIdentity", false);

            if (enablePublish) {
                // firstTimeLogin is not cleared here, so on a first login every receipt of the own
                // record reopens screen 40 while publishing is enabled.
                if (accountDialog || firstTimeLogin) {
                    Hashtable table = new Hashtable();

                    table.put("properties", data);
                    table.put("firstTimeLogin", new Boolean(firstTimeLogin));
                    table.put("displayName", session.getOwnContact().getDisplayName());
                    propertiesPending = false;
                    AppContext.getInstance().open(communityId, 40, table);
                    AppContext.getInstance().setMode(communityId, 0);
                    propertiesSent = true;
                }
            }
        }
    }

    public void userDataUpdated() {
        Log.log("User Data Updated", 4);

        ContactList2.getInstance(communityId).handleEvent(true);
    }

    public void onWatchersListDone() {
        Log.log("Watchers List Done\n", 4);
    }

    public void onBlockListDone() {
        Log.log("BlockListDone\n", 4);
    }

    /**
     * Builds the dialog text from the room key: "/lobby" is normalized, loses one leading '/', and
     * replaces '%' as "lobby". The room is closed after the dialog is shown. If the community's
     * screen is that room, screen 5 opens.
     */
    public void onRoomClosedByServer(String roomKey) {
        Log.log("Room Closed By Server " + roomKey, 4);
        Hashtable data = new Hashtable();
        data.put("title", Strings.get(communityId, Strings.TITLE));

        String text = Strings.get(communityId, Strings.TEXT_ROOM_CLOSED);
        String roomName = Connection2.normalize(roomKey);
        if (roomName.startsWith("/")) {
            roomName = roomName.substring(1);
        }
        text = StringUtil.replace(text, "%", roomName);
        data.put("text", text);
        Dialogs.getInstance().show(communityId, 32, true, data);
        ChatManager.closeRoom(communityId, roomKey);
        Displayable2 current = AppContext.getScreen(communityId);

        if (current instanceof RoomScreen) {
            String key = ((RoomScreen) current).getEntry().getId();

            if (StringUtil.isSameUser(key, roomKey, communityId)) {
                AppContext.getInstance().open(communityId, 5);
                AppContext.getInstance().setMode(communityId, 0);
            }
        }
    }

    /**
     * Opens screen 16 with the URL only for the pending request and only when the expected screen
     * is present. Screen ids are compared with numbers parsed from Strings entries, so a
     * non-numeric entry throws NumberFormatException. An unmatched screenId leaves
     * redirectedScreenFound true.
     */
    public void onRedirect(int requestId, int screenId, String url) {
        boolean redirectedScreenFound = true;
        Hashtable data = new Hashtable();
        data.put("text", url);

        if (screenId == Integer.parseInt(Strings.get(communityId, Strings.SCREEN_ID_MAIN))) {
            data.put("mode", new Integer(1));
            data.put("previousScreenID", new Integer(5));

            if (AppContext.getScreen(communityId) instanceof ContactList2) {
                data.put("previousScreenID", new Integer(5));
            }

            redirectedScreenFound = AppContext.getScreen(communityId) instanceof ContactList2;
        } else if (screenId == Integer.parseInt(Strings.get(communityId, Strings.SCREEN_ID_CONTACT))) {
            BaseScreen current = (BaseScreen) AppContext.getScreen(communityId);

            if (current instanceof PromptScreen) {
                // The prompt kind selects the screen to return to: add contact 35, add by id 42,
                // add by number 34. Other kinds set none.
                if (((PromptScreen) current).getKind() == PromptScreen.ADD_CONTACT_PROMPT) {
                    data.put("previousScreenID", new Integer(35));
                } else if (((PromptScreen) current).getKind() == PromptScreen.ADD_BY_ID_PROMPT) {
                    data.put("previousScreenID", new Integer(42));
                } else if (((PromptScreen) current).getKind() == PromptScreen.ADD_BY_NUMBER_PROMPT) {
                    data.put("previousScreenID", new Integer(34));
                }
            }

            redirectedScreenFound = AppContext.getScreen(communityId) instanceof PromptScreen;
        } else if (screenId == Integer.parseInt(Strings.get(communityId, Strings.SCREEN_ID_GROUP))) {
            data.put("previousScreenID", new Integer(10));
            redirectedScreenFound = AppContext.getScreen(communityId) instanceof ImportScreen;
        }

        if (getPendingIndex() != -1) {
            if (requestId == getPendingIndex() && redirectedScreenFound) {
                AppContext.getInstance().open(communityId, 16, data);
                AppContext.getInstance().setMode(communityId, 0);
            }
        }
    }

    /**
     * The error text comes from the request's code, with codes above 99 appended, and the code
     * picks the recovery. 403 and 503 clear progress, show a non-alert dialog, optionally reset
     * auto-login and saved password, open screen 2 and return without the final dialog. Every
     * other code ends with the alert dialog at the bottom.
     */
    public void onLoginError(int requestId) {
        Hashtable data = new Hashtable();

        int code = session.getSettingAt(requestId);
        String text = session.getKeyAt(code);


        if (code > 99) {
            text += "\n(code: " + code + ")";
        }

        if (code == ErrorCodes.EXTRA_INFO_CODE) {
            String info = Strings.get(Strings.TEXT_EXTRA_INFO);
            text += Strings.format(-1, Strings.FORMAT_EXTRA_INFO, info);
        }

        data.put("title", Strings.get(communityId, Strings.TITLE));
        data.put("text", text);

        data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));

        switch (code) {
            case 403:
            case 503: {
                Dialogs.getInstance().setProgress(communityId, false);
                Dialogs.getInstance().show(communityId, 16, false, data);
                boolean resetValues = Settings.getInstance().getBool(communityId, "resetLoginScreenValuesOnLoginFailure", false);

                if (resetValues) {
                    AppContext.getCommunity(communityId).setAutoLogin(false);
                    AppContext.getCommunity(communityId).setSavePassword(false);
                }

                AppContext.getInstance().open(communityId, 2);
                AppContext.getInstance().setMode(communityId, 0);

                return;
            }
            // Code 800 swaps the back command to action 100 and removes the community's screen
            // before the final dialog.
            case 800: {
                data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 100)), null));
                AppContext.getInstance().removeScreen(communityId);
                AppContext.getInstance().setMode(communityId, 0);
                break;
            }
            default: {
                if (AppContext.getScreen(communityId) instanceof AlertScreen) {
                    boolean enablePublicIdentity = Settings.getInstance().getBool(communityId, "enablePublicIdentity", false);

                    boolean remove = false;

                    // On a first login with public identity enabled, the alert closes only after
                    // screen 40 was opened and the session has stopped logging in. Otherwise the
                    // second condition is enough.
                    if (enablePublicIdentity && firstTimeLogin) {

                        if (propertiesSent && !session.isLoggingIn()) {
                            remove = true;
                        }
                    } else {
                        if (!session.isLoggingIn()) {
                            remove = true;
                        }
                    }

                    if (remove) {
                        AppContext.getInstance().removeScreen(communityId);

                        // When removing the alert uncovers a ConfirmScreen, screen 2 opens over
                        // it.
                        if (AppContext.getScreen(communityId) instanceof ConfirmScreen) {
                            AppContext.getInstance().open(communityId, 2);
                        }

                        AppContext.getInstance().setMode(communityId, 0);
                    }
                }

                if (AppContext.getScreen(communityId) instanceof PromptScreen) {
                    Dialogs.getInstance().setProgress(communityId, false);
                }

                break;
            }
        }

        Dialogs.getInstance().show(communityId, 16, true, data);
    }

    /**
     * The sender field of the stored record is used as the upgrade URL. When it has text,
     * rightEntry becomes an entry that opens it. Without one the text depends on the
     * SelfUpgradeable setting. A null record still opens screen 11, with an empty table.
     */
    public void onUpgradeAvailable(int key) {
        Hashtable data = new Hashtable();
        StoredMessage message = session.getRecordAt(key);

        if (message != null) {
            String upgradeURL = message.getSender();
            MenuEntry noButton = new MenuEntry(Strings.get(communityId, Strings.LABEL_MENU), new ScreenActionTask(0));
            Command2 cmd = new Command2(null, noButton);
            String text;
            boolean selfUpgrade;

            if (StringUtil.hasText(upgradeURL)) {
                cmd.rightEntry = new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UrlAction(upgradeURL, true));
                text = Strings.get(Strings.TEXT_UPGRADE_AVAILABLE);
            } else {
                selfUpgrade = Settings.getInstance().getBool("SelfUpgradeable", false);

                if (selfUpgrade) {
                    text = Strings.get(Strings.TEXT_UPGRADE_SELF);
                } else {
                    text = Strings.get(Strings.TEXT_UPGRADE_MANUAL);
                }
            }

            data.put("messageText", text);
            data.put("messageTitle", Strings.get(Strings.TITLE_UPGRADE));
            data.put("commandLine", cmd);
        }

        AppContext.getInstance().open(communityId, 11, data);
        AppContext.getInstance().refresh();
    }

    public void onLogout() {
        Log.log("CommunityController.onLogout()", 4);
        // Resetting propertiesSent makes the next first login wait for screen 40 again before
        // onLoginError may close its alert.
        propertiesSent = false;
        performLogout(true);
    }

    public void onCloseByServer() {
        Log.log("CommunityController.onCloseByServer()", 4);
        // Passing false leaves the progress indicator as it is; the dialog's back command runs a
        // ScreenTask for screen 2.
        performLogout(false);
        Hashtable data = new Hashtable();
        data.put("title", Strings.get(communityId, Strings.TITLE));
        String text = Strings.get(communityId, Strings.TEXT_SERVER_CLOSED);
        text = StringUtil.replace(text, "$", Strings.get(communityId, Strings.TITLE));
        data.put("text", text);
        data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new ScreenTask(communityId, 2)), null));
        Dialogs.getInstance().show(communityId, 16, true, data);
    }

    /**
     * Only clears the progress indicator, refreshes the list and marks the store unchanged; no
     * screen is closed.
     */
    public void onConnectionLost() {
        Dialogs.getInstance().setProgress(communityId, false);
        ContactList2.getInstance(communityId).handleEvent(false);
        ContactStore store = ContactStore.getInstance(communityId);
        store.setChanged(false);
    }

    /**
     * The first '%' becomes the maxContactsNumber setting, default 150: "max %" gives "max 150".
     */
    public void onContactLimitReached() {
        Hashtable data = new Hashtable();
        String text = Strings.get(communityId, Strings.TEXT_MAX_CONTACTS);
        int maxContacts = Settings.getInstance().getInt(communityId, "maxContactsNumber", 150);

        if (text.indexOf('%') != -1) {
            text = text.substring(0, text.indexOf('%')) + maxContacts + text.substring(text.indexOf('%') + 1, text.length());
        }

        data.put("text", text);
        data.put("title", Strings.get(communityId, Strings.TITLE_MAX_CONTACTS));
        Dialogs.getInstance().show(communityId, 32, data);
    }

    /**
     * Sets mode 2 on the active community rather than this one; restoreScreens does the same.
     */
    public void resetScreens() {
        AppContext.getInstance().setMode(AppContext.getActiveId(), 2);
        AppContext.getInstance().refresh();
    }

    public void onReconnect() {
        Tracer.flush();
    }

    public void restoreScreens() {
        AppContext.getInstance().setMode(AppContext.getActiveId(), 2);
        AppContext.getInstance().refresh();
    }


    /**
     * Any error clears downloading. Code 37 resends the data as a link with no status line. Codes
     * 8 and 55 get their own text and others "Error...", which is appended only to a conversation
     * open in this community.
     */
    public void onError(String contact, int errorCode, String data) {
        downloading = false;
        String reason = "Error...";

        if (errorCode == 37) {
            session.sendLink(data, contact);
        } else {
            switch (errorCode) {
                case 8:
                    reason = Strings.get(communityId, Strings.TEXT_ERROR_8);
                    break;

                case 55:
                    reason = Strings.get(communityId, Strings.TEXT_ERROR_55);
                    break;

                default:
                    break;
            }

            BaseScreen current = (BaseScreen) AppContext.getScreen(communityId);

            if (current instanceof ConversationScreen) {
                ConversationScreen conv = (ConversationScreen) current;
                conv.appendStatus(reason);
            }
        }
        System.gc();
    }

    /**
     * Ignored unless requestId matches the pending request. Null imageData means failure, and the
     * dialog depends on status. Otherwise screen 25 is created once as a probe before it is
     * opened.
     */
    public void onDataDownloaded(int requestId, int status, String data, byte[] imageData) {
        Hashtable table;
        Log.log("***************ON DATA DOWNLOAD*********", 2);
        downloading = false;

        if (getPendingIndex() != -1) {
            if (requestId == getPendingIndex()) {
                // A null image is the failure path: an AlertScreen is removed, otherwise the view
                // is refreshed, and the dialog depends on status.
                if (imageData == null) {
                    if (AppContext.getCurrentScreen() instanceof AlertScreen) {
                        AppContext.getInstance().removeScreen(communityId);
                    } else {
                        AppContext.getInstance().refresh();
                    }

                    table = new Hashtable();

                    switch (status) {
                        case 53:
                            table.put("text", Strings.get(communityId, Strings.TEXT_DOWNLOAD_FAILED));
                            table.put("title", Strings.get(communityId, Strings.TITLE));

                            table.put("cmdLine", new Command2(null,
                                                              new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98))));
                            Dialogs.getInstance().show(communityId, 16, table);

                            break;

                        case 54:
                            table.put("text", Strings.get(communityId, Strings.TEXT_DOWNLOAD_ERROR));
                            table.put("title", Strings.get(communityId, Strings.TITLE));

                            table.put("cmdLine", new Command2(null,
                                                              new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98))));
                            Dialogs.getInstance().show(communityId, 16, table);

                            break;

                        // For status 55 the user may still open the URL; the UrlAction is
                        // configured with the askBeforeBrowsingToLargeFiles setting.
                        case 55:
                            table.put("text", Strings.get(communityId, Strings.TEXT_LARGE_FILE));
                            table.put("title", Strings.get(communityId, Strings.TITLE));

                            String doNotDownloadLabel = Strings.get(communityId, Strings.BUTTON_NO);
                            String downloadAnywayLabel = Strings.get(communityId, Strings.BUTTON_YES);
                            UserAction doNotDownloadAction = new UserAction(communityId, 98);
                            UrlAction downloadAction = new UrlAction(data);
                            downloadAction.configure(Settings.getInstance().getBool("askBeforeBrowsingToLargeFiles", false), communityId);
                            MenuEntry doNotDownloadItem = new MenuEntry(doNotDownloadLabel, doNotDownloadAction);
                            MenuEntry downloadAnywayItem = new MenuEntry(downloadAnywayLabel, downloadAction);
                            table.put("cmdLine", new Command2(downloadAnywayItem, doNotDownloadItem));
                            Dialogs.getInstance().show(communityId, 8, true, table);
                            break;

                        default:
                            table.put("text", Strings.get(communityId, Strings.TEXT_DOWNLOAD_FAILED));
                            table.put("title", Strings.get(communityId, Strings.TITLE));

                            table.put("cmdLine", new Command2(null,
                                                              new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98))));
                            Dialogs.getInstance().show(communityId, 16, table);
                    }
                } else {
                    table = new Hashtable();
                    ScreenTask imgTask;
                    Displayable2 targetScreen;

                    table.put("source", String.valueOf(2));
                    table.put("imageData", imageData);
                    table.put("key", data);

                    imgTask = new ScreenTask(communityId, 25, table);
                    // The screen is built once only to test whether it can be made. A null result
                    // leads to the large-file dialog, whose yes action 66 carries the key.
                    targetScreen = imgTask.createScreen(communityId, 25, table);

                    if (targetScreen != null) {
                        AppContext.getInstance().open(communityId, 25, table);
                        AppContext.getInstance().refresh();
                        boolean saveImage = Settings.getInstance().getBool("enableSavingPictures", false);

                        // With saving enabled and the community ready, a key that FileTypes.find
                        // does not recognise queues action 37 and returns. The
                        // FileTypes.getInstance result is not used.
                        if (saveImage) {
                            if (AppContext.getCommunity(communityId).isReady()) {
                                FileTypes.getInstance(communityId);

                                if (FileTypes.find(data) == null) {
                                    Task.execute(new UserAction(communityId, 37));
                                    return;
                                }
                            }
                        }
                    } else {
                        table.put("text", Strings.get(communityId, Strings.TEXT_LARGE_FILE));
                        table.put("title", Strings.get(communityId, Strings.TITLE));

                        String doNotDownloadLabel = Strings.get(communityId, Strings.BUTTON_NO);
                        String downloadAnywayLabel = Strings.get(communityId, Strings.BUTTON_YES);
                        UserAction doNotDownloadAction = new UserAction(communityId, 100);
                        UserAction saveAction = new UserAction(communityId, 66, data);
                        MenuEntry doNotDownloadItem = new MenuEntry(doNotDownloadLabel, doNotDownloadAction);
                        MenuEntry downloadAnywayItem = new MenuEntry(downloadAnywayLabel, saveAction);
                        table.put("cmdLine", new Command2(downloadAnywayItem, doNotDownloadItem));
                        Dialogs.getInstance().show(communityId, 8, true, table);
                    }
                }
            }
        }
    }

    public void onVisibilityChanged(boolean flag) {
        BillingController.getInstance(communityId).finish(flag);
    }

    /**
     * A non-error marks the store unchanged, then either refreshes the matching open room or marks
     * the store unsynced. An error only refreshes an open RoomScreen.
     */
    public void onRoomMessage(boolean isError, String key) {
        if (!isError) {
            ContactStore store = ContactStore.getInstance(communityId);
            // A matching room is only flagged for refresh. Any other screen marks the store
            // changed again, while a RoomScreen for a different key leaves it unchanged.
            store.setChanged(false);
            Displayable2 current = AppController.getInstance().getCurrent();

            if (current instanceof RoomScreen) {
                String pageKey = ((RoomScreen) current).getEntry().getId();

                if (StringUtil.isSameUser(pageKey, key, communityId)) {
                    ((RoomScreen) current).setPendingRefresh(true);
                }
            } else {
                ContactStore.getInstance(communityId).setChanged(true);
            }
        } else {
            Displayable2 current = AppContext.getScreen(communityId);
            if (current instanceof RoomScreen) {
                ((RoomScreen) current).refresh();
            }
        }
    }

    /**
     * Opens the conversation of the room (screen 36); the flag is not needed for it.
     */
    public void openEntry(String roomKey, boolean unused) {
        Hashtable p = new Hashtable();
        p.put("ID", roomKey);
        AppContext.getInstance().open(communityId, 36, p);
    }

    public void onRoomAdded(String target) {
        Log.log("ROOM ADDED: " + target, 2);
        Hashtable data = new Hashtable();
        data.put("ID", target);
        Dialogs.getInstance().setProgress(communityId, false);
        ContactList2.getInstance(communityId).handleEvent(false);
        // Opening screen 36 is queued as a task rather than done directly, after progress is
        // cleared and the list refreshed.
        Task.execute(new ScreenTask(communityId, 36, data));
    }

    public void onRoomCreated(String key) {
        Hashtable data = new Hashtable();
        data.put("title", Strings.get(communityId, Strings.TITLE));
        data.put("text", Strings.get(communityId, Strings.TEXT_ROOM_ALIAS));
        data.put("roomKey", key);
        data.put("isAliasEditable", new Boolean(true));
        // The task for screen 32 and the dialog share one data table; popTo runs between queuing
        // the task and showing the dialog.
        Task.execute(new ScreenTask(communityId, 32, data));
        AppContext.getInstance().popTo(communityId);
        Dialogs.getInstance().show(communityId, 16, true, data);
        Dialogs.getInstance().close(communityId);
    }

    /**
     * Expects getInvitations to hold at least one entry. When no key matches, c stays at the last
     * entry scanned.
     */
    public void onInvitation(String roomKey, boolean isAlert) {
        Vector entries = session.getInvitations();
        int size = entries.size();
        ContactEntry c = null;

        for (int i = 0; i < size; i++) {
            c = (ContactEntry) entries.elementAt(i);
            if (StringUtil.isSameUser(c.getId(), roomKey, communityId)) {
                break;
            }
        }

        // The sender of the matched entry, or of the last one scanned, is the inviting contact.
        String contact = c.getSender();

        String message = "Chatroom invitation received. User: " + contact + ". Room key: " + roomKey;

        Log.log(message, 4);
        ContactList2.getInstance(communityId).handleEvent(false);
        ChatManager mgr = ChatManager.getInstance();
        Contact2 ci = mgr.getContact(contact, communityId);
        // Uses the inviter's display name from ChatManager and the room name from the entry.
        String text = Strings.format(communityId, Strings.TEXT_INVITATION, ci.getDisplayName(), c.getRoomName());
        Hashtable data = new Hashtable();
        data.put("ROOM", c);
        data.put("contact", contact);
        data.put("isPopup", new Boolean(true));
        data.put("text", text);
        data.put("title", Strings.get(communityId, Strings.TITLE_INVITATION));
        Command2 cmd = new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new ScreenTask(communityId, 15, data)),
                                    new MenuEntry(Strings.get(communityId, Strings.BUTTON_DECLINE), new UserAction(communityId, 98)));
        data.put("cmdLine", cmd);
        // In alert mode the invitation shows as a dialog; otherwise the command line's rightEntry
        // target runs at once.
        if (isAlert) {
            Dialogs.getInstance().show(communityId, 32, data);
        } else {
            cmd.rightEntry.runTarget();
        }
    }

    public void onRoomLeft(String roomKey) {
        ContactList2.getInstance(communityId).handleEvent(false);
        // Leaving a room is handled as a successful room message for that key.
        onRoomMessage(false, roomKey);
    }

    public void onContactFailure(int requestId) {
        Hashtable data = new Hashtable();
        int code = session.getSettingAt(requestId);
        String text = session.getKeyAt(code);
        data.put("title", Strings.get(communityId, Strings.TITLE));

        if (code > 99) {
            text += "\n(code: " + code + ")";
        }

        data.put("text", text);

        // Failures of list-view property requests are consumed silently; any other failure shows
        // an alert.
        if (!pendingRequests.containsKey(new Integer(requestId))) {
            Dialogs.getInstance().show(communityId, 16, true, data);
        } else {
            pendingRequests.remove(new Integer(requestId));
        }
    }

    public void onContactAction(int code) {
        // Contact-action codes are passed to this community's BillingController as a billing
        // failure.
        BillingController.getInstance(communityId).onBillingFailed(code);
    }

    /**
     * The code is mapped through getSettingAt before it is shown.
     */
    public void onSearchError(int code) {
        Log.log("Search Done", 4);
        Dialogs.getInstance().setProgress(communityId, false);

        String text;
        code = session.getSettingAt(code);
        text = session.getKeyAt(code);
        Hashtable data = new Hashtable();
        // The community's screen is removed and the stack popped before the error dialog, so the
        // dialog appears over the previous screen.
        AppContext.getInstance().removeScreen(communityId);
        AppContext.getInstance().popTo(communityId);

        data.put("title", Strings.get(communityId, Strings.TITLE));

        if (code > 99) {
            text += "\n(code: " + code + ")";
        }

        data.put("text", text);
        data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));

        Dialogs.getInstance().show(communityId, 16, true, data);
    }

    public void onNoPermission() {
        Displayable2 current = AppContext.getCurrentScreen();
        // Shown only while connected and never over a SignInScreen.
        if (isConnected()) {
            if (!(current instanceof SignInScreen)) {
                Hashtable data = new Hashtable();

                data.put("text", Strings.get(communityId, Strings.TEXT_NOT_ALLOWED));

                data.put("title", Strings.get(communityId, Strings.TITLE));

                data.put("cmdLine", new Command2(new MenuEntry(Strings.get(communityId, Strings.BUTTON_BACK), new UserAction(communityId, 98)), null));

                Dialogs.getInstance().show(communityId, 32, data);
            }
        }
    }

    /**
     * The record header: the name, TimeUtil.separator and the record version.
     */
    public String getKey() {
        return "CommunityController" + TimeUtil.versionStamp();
    }

    /**
     * Always returns true. Read failures surface as IOException from read.
     */
    public boolean tryRead(DataInputStream dis) throws IOException {
        read(dis);
        return true;
    }
}
