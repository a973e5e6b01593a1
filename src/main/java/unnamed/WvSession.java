/*
 * Runs one account's WV-CSP session. Every outgoing transaction goes through send, which wraps the
 * primitive in the session envelope, records {type, arg, arg2} under the request id and queues it
 * on Transport. Replies come back through onReply and handle. handle splits them into Transaction
 * elements: server-pushed primitives go to pushed, and answers are matched by TransactionID to
 * their recorded entry and passed to answer. loggedIn and sessionId gate every request made
 * through request, and end() clears them with the contact state. The order of a sign-in is login,
 * then the login answer (session id, polling, own presence, getlist, blocked list, offline
 * messages), then one readlist per list, then a presence request per list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * The protocol session of one account against a WV-CSP 1.2 server: it builds each request from
 * WvTemplates, queues it on Transport, parses the replies and the primitives the server pushes on
 * polls, keeps the account's state (own contact, contacts with presence, contact lists, blocked
 * users, authorization requests, rooms, invitations, chat threads) and reports every outcome to
 * the account's CommunityController.
 */
public final class WvSession implements PreferenceStore {
    /** Error code of a request that got no answer from the server. */
    static final int NO_CONNECTION = 503;
    /** Error code of the billing offer: the service is not paid for. */
    static final int UNPAID = 902;
    /** Polls that may fail in a row before the connection counts as lost. */
    private static final int MAX_POLL_FAILURES = 3;

    /**
     * The account index; it selects this account's settings, strings, Transport channel and
     * polling, and it is fixed for the life of the session.
     */
    private final int account;
    /**
     * Set by bindAccount; login, logout and every reply handler call it without a null check, so
     * it must be bound before any of them runs.
     */
    private CommunityController controller;

    /**
     * Empty until a login answer brings the server's session id; send splices whatever value it
     * holds into every envelope, so the login itself goes out with an empty session.
     */
    private String sessionId = "";
    private String userId = "";
    private String password = "";
    /**
     * The gate of request(): it is set only by a successful login answer and cleared only by
     * end().
     */
    private boolean loggedIn;
    /**
     * Id of the login in flight, or -1; it is cleared by the login's answer, failure or cancel,
     * and by end().
     */
    private int loginRequest = -1;
    /**
     * Polls that failed in a row; any poll reply and every successful login reset it to 0.
     */
    private int pollFailures;
    /**
     * Keeps at most one poll outstanding; onReply clears it when that poll's reply or failure
     * arrives, and end() clears it too.
     */
    private boolean pollPending;

    /** Request id -> Object[] {type, argument, argument2}. */
    private final Hashtable requests = new Hashtable();
    /** Request id -> error code; LAST_ERROR holds the code of the last failure. */
    private final Hashtable errors = new Hashtable();
    /**
     * The code returned by getSettingAt when a request id has no code of its own, or when -1 is
     * asked for.
     */
    private int lastError;
    /** Error code -> the server's description. */
    private final Hashtable descriptions = new Hashtable();
    /** Record id -> StoredMessage (billing offers). */
    private final Hashtable records = new Hashtable();

    /**
     * The user's own contact: login sets its id, name and status, and presence for the own id
     * updates it instead of an entry in contacts.
     */
    private final Contact2 own = new Contact2();
    private byte[] ownAvatar;
    /** Contacts of the contact lists, by key. */
    private final Hashtable contacts = new Hashtable();
    /** Users that are not contacts (message senders, requesters, search hits), by key. */
    private final Hashtable others = new Hashtable();
    /** Keys of the users asking to see my presence. */
    private final Vector pendingAuth = new Vector();
    /** Blocked users, by id. */
    private final Hashtable blocked = new Hashtable();
    /** The contact lists as ContactGroups, in server order; element 0 is the default list. */
    private final Vector groups = new Vector();
    /**
     * The DefaultContactList of the getlist answer; it stays null before that answer, and adds or
     * removes without a list use it.
     */
    private String defaultList;
    /** Rooms known to the session, by key. */
    private final Hashtable rooms = new Hashtable();
    /** Room invitations (ChatRoom with the invitation flag), newest last. */
    private final Vector invitations = new Vector();
    /** Invitation id by room key. */
    private final Hashtable inviteIds = new Hashtable();
    /** Chat threads by key. */
    private final Hashtable threads = new Hashtable();
    /** Message ids received from a key and not yet acknowledged. */
    private final Hashtable unread = new Hashtable();
    /**
     * How many of a chat's unread message ids one clearUnread call acknowledges.
     */
    private int readCount;
    /** Messages written while offline: String[] {key, text}. */
    private final Vector unsent = new Vector();
    /**
     * Replaced by each successful user, room-list or room search; the room entries in it are the
     * shared ChatRoom objects of rooms.
     */
    private Vector searchResults = new Vector();
    /**
     * 0 after searchUsers, 3 after requestRoomList (both carried as the request argument), and 1
     * after a room search by name.
     */
    private int searchKind;
    /**
     * The alias of the last joinRoom call; inviteToRoom sends it as the inviter's screen name.
     */
    private String chatAlias;

    /**
     * The controller is not known yet; bindAccount must follow before the first request.
     */
    WvSession(int account) {
        this.account = account;
    }

    public void bindAccount(CommunityController controller) {
        this.controller = controller;
    }

    // ---- requests ----

    private String serverUrl() {
        // Read again on every request, so a changed server setting applies to the next transaction
        // without a new session.
        return Settings.getInstance().getString(account, "serverURL", "");
    }

    /** Queues one WV-CSP transaction; returns its id, which is also the request id. */
    private int send(String type, String content, Object arg, Object arg2) {
        // The request id doubles as the TransactionID inside the envelope, which is how handle
        // pairs an answer with its entry in requests.
        int id = SessionManager.getInstance().nextRequestId();
        String xml = WvTemplates.sessionTemplates[0] + sessionId + WvTemplates.sessionTemplates[1] + id
                + WvTemplates.sessionTemplates[2] + content + WvTemplates.sessionTemplates[3];
        CirRequest req = new CirRequest(id);
        // The CirRequest carries the whole XML envelope in its url field and the server address as
        // its alternate url.
        Connection2.register(account, this);
        req.setUrl(xml);
        req.setAlternateUrl(serverUrl());
        req.setType(type);
        req.setChannel(account);
        // The entry is stored before the request is queued, so a reply that arrives as soon as the
        // request is enqueued still finds it.
        requests.put(new Integer(id), new Object[] {type, arg, arg2});
        Transport.getInstance().enqueue(req, false);
        return id;
    }

    /** A request that needs a session: not started (-1, error 604) while logged out. */
    private int request(String type, String content, Object arg, Object arg2) {
        // Logged out: nothing is queued, -1 comes back, and getSettingAt(-1) then reports 604.
        if (!loggedIn) {
            lastError = 604;
            return -1;
        }
        return send(type, content, arg, arg2);
    }

    /**
     * Escapes &, <, > and " for XML text, so "a<b" becomes "a&lt;b"; a null string gives "".
     */
    private static String esc(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
        return b.toString();
    }

    /**
     * For example, el("UserID", "x&y") gives <UserID>x&amp;y</UserID>; every value that goes into
     * a primitive passes through here.
     */
    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /**
     * The recipient form of a user id inside SendMessage and Invite requests.
     */
    private static String user(String id) {
        return "<User>" + el("UserID", id) + "</User>";
    }

    /**
     * A presence attribute with Qualifier T and its escaped PresenceValue, as used by
     * UpdatePresence.
     */
    private static String presenceValue(String name, String value) {
        return "<" + name + "><Qualifier>T</Qualifier>" + el("PresenceValue", value) + "</" + name + ">";
    }

    /** The key of a user or room id: lower case, without "wv:" and, for users, without the domain. */
    private static String key(String id) {
        // Lowercases first, so a "WV:" prefix is dropped as well as "wv:". An id containing '/'
        // (lists, rooms) is not cut, so "wv:Bob/Room" becomes "bob/room". A separator at position
        // 0 is kept.
        String k = id == null ? "" : id.trim().toLowerCase();
        k = k.startsWith("wv:") ? k.substring(3) : k;
        int at = k.indexOf(Connection2.DOMAIN_SEPARATOR);
        return at > 0 && k.indexOf('/') == -1 ? k.substring(0, at) : k;
    }

    /**
     * Unlike key, this keeps case and domain and only strips a lowercase "wv:"; this is the form
     * sent to the server and stored as a contact's id.
     */
    private static String userOf(String id) {
        String k = id == null ? "" : id.trim();
        return k.startsWith("wv:") ? k.substring(3) : k;
    }

    /**
     * Login bypasses request() because the session is not open yet; its answer is handled in
     * answer under type "login".
     */
    public int login(String userName, String password, int presence, boolean savePassword) {
        this.userId = userOf(userName);
        this.password = password;
        own.id = this.userId;
        own.displayName = this.userId;
        own.status = presence;
        // Clears any old session so the login envelope carries none.
        sessionId = "";
        loginRequest = send("login", "<Login-Request>" + el("UserID", userId) + el("Password", password)
                + el("ClientID", "WV:" + Settings.getInstance().getString("clientVersion", "client")) + "</Login-Request>",
                null, null);
        // State 3 marks the login as in progress; a successful answer reports state 4 for the same
        // id.
        controller.onTransactionState(loginRequest, 3);
        return loginRequest;
    }

    /** Logout; the flag is not needed by this protocol. */
    public int logout(boolean flag) {
        // Without a session there is nothing to send: the state is cleared and the controller is
        // told at once. Otherwise the logout's answer or its failure runs end() and onLogout.
        if (!loggedIn) {
            end();
            controller.onLogout();
            return -1;
        }
        return send("logout", "<Logout-Request/>", null, null);
    }

    /** done == false cancels the request: its answer will be dropped. */
    public boolean settleRequest(int index, boolean done) {
        // -1 is the id of a request that was never started, so it is never pending.
        if (index == -1) {
            return false;
        }
        if (!done) {
            // A cancelled request stays known to Transport. onReply sees isCancelled and drops its
            // answer, but a late successful login is still logged out.
            Transport.getInstance().cancel(index, true);
            Object[] r = (Object[]) requests.remove(new Integer(index));
            // Cancelling the login also clears loginRequest, so isLoggingIn turns false.
            if (index == loginRequest) {
                loginRequest = -1;
                controller.onLogout(); // the sign-in screen comes back
            }
            return r != null;
        }
        // With done true, the call only reports whether the answer is still awaited.
        return requests.containsKey(new Integer(index));
    }

    /** One poll tick: false once the session is gone. */
    boolean poll() {
        // A false result tells the poller that the session has ended.
        if (!loggedIn) {
            return false;
        }
        // A poll already in flight is not doubled; the tick still counts as alive.
        if (!pollPending) {
            pollPending = true;
            send("poll", "<Polling-Request/>", null, null);
        }
        return true;
    }

    /**
     * The keep-alive answer is not handled in answer, and its failure is in the list that failed()
     * reports to no one.
     */
    void keepAlive() {
        if (loggedIn) {
            send("keepalive", "<KeepAlive-Request/>", null, null);
        }
    }

    // ---- contacts ----

    public Contact2 getOwnContact() {
        return own;
    }

    /**
     * List contacts take precedence over other users with the same key.
     */
    public Contact2 getItemByKey(String id) {
        Contact2 c = (Contact2) contacts.get(key(id));
        return c != null ? c : (Contact2) others.get(key(id));
    }

    /** The contact of the id, made (as a user outside the lists) when unknown. */
    private Contact2 contact(String id) {
        // Any id that the session meets becomes a known user here with status 2, the status a
        // presence with OnlineStatus F also gives, until presence says otherwise.
        Contact2 c = getItemByKey(id);
        if (c == null) {
            c = new Contact2();
            c.id = userOf(id);
            c.displayName = c.id;
            c.status = 2;
            others.put(key(id), c);
        }
        return c;
    }

    public boolean hasContact(String id) {
        return contacts.containsKey(key(id));
    }

    public boolean isBlocked(String id) {
        return blocked.containsKey(key(id));
    }

    public boolean isPendingContact(String id) {
        return pendingAuth.contains(key(id));
    }

    public Hashtable getBlockList() {
        return blocked;
    }

    public String getDefaultList() {
        return defaultList;
    }

    /** The rows of the contact list without a filter: contacts, requests, rooms and invitations. */
    public int countContacts(boolean onlineOnly, boolean all) {
        // The sum of contacts, pending authorization requests, joined rooms and invitations.
        return contacts.size() + pendingAuth.size() + getJoinedRooms().size() + invitations.size();
    }

    /**
     * The rows of the contact list whose name or id contains text: the groups (in groups mode)
     * with their contacts, else the contacts, then the authorization requests and the rooms.
     */
    public Vector filter(String text, boolean onlineOnly, boolean showGroups) {
        // Contact rows come first, group by group, then requests, then joined rooms, then
        // invitations, in that order.
        Vector rows = new Vector();
        text = text == null ? "" : text.toLowerCase();
        for (int g = 0; g < groups.size(); g++) {
            ContactGroup group = (ContactGroup) groups.elementAt(g);
            // ContactGroup rows from collectContacts pass without a test. A contact row must match
            // the text, and without groups a contact in several lists appears only once.
            Vector list = group.collectContacts(new Vector(), showGroups, !onlineOnly);
            for (int i = 0; i < list.size(); i++) {
                Object row = list.elementAt(i);
                if (row instanceof ContactGroup || matches((Contact2) row, text) && (showGroups || !rows.contains(row))) {
                    rows.addElement(row);
                }
            }
            // If the group's own row is still last, nothing matched under it, so the row is
            // removed.
            if (text.length() > 0 && showGroups && rows.lastElement() == group) {
                // a group without a match is left out while filtering
                rows.removeElementAt(rows.size() - 1);
            }
        }
        // contact() also registers a requester that is not yet known.
        for (int i = 0; i < pendingAuth.size(); i++) {
            Contact2 c = contact((String) pendingAuth.elementAt(i));
            if (matches(c, text)) {
                rows.addElement(c);
            }
        }
        for (Enumeration e = rooms.elements(); e.hasMoreElements();) {
            ChatRoom room = (ChatRoom) e.nextElement();
            // Rooms are matched only by name, and only joined rooms are listed.
            if (room.isJoined() && room.getRoomName().toLowerCase().indexOf(text) != -1) {
                rows.addElement(room);
            }
        }
        // Invitations are listed whatever the filter text, each as a StoredMessage row carrying
        // the invitation text.
        for (int i = 0; i < invitations.size(); i++) {
            ChatRoom invitation = (ChatRoom) invitations.elementAt(i);
            String from = invitation.getSender();
            rows.addElement(new StoredMessage(from, Strings.format(account, Strings.TEXT_INVITATION, contact(from)
                    .getDisplayName(), invitation.getRoomName()), null, 0, false, 0, false, null));
        }
        return rows;
    }

    /**
     * An empty text matches everyone, because indexOf("") is 0.
     */
    private static boolean matches(Contact2 c, String text) {
        return c.getDisplayName().toLowerCase().indexOf(text) != -1 || c.getId().toLowerCase().indexOf(text) != -1;
    }

    /**
     * Lists are compared by key. An unknown list gets a new group named after its last '/' part,
     * so "wv:bob/Friends" is shown as "Friends".
     */
    private ContactGroup group(String listId) {
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup g = (ContactGroup) groups.elementAt(i);
            if (key(g.getId()).equals(key(listId))) {
                return g;
            }
        }
        ContactGroup g = new ContactGroup();
        g.setId(listId);
        g.setName(listId.substring(listId.lastIndexOf('/') + 1));
        groups.addElement(g);
        return g;
    }

    /** Puts the contact into the list's group, or (listId null) takes it out of every group. */
    private void place(Contact2 c, String listId, boolean add) {
        // The contact is first removed from the matching group or groups, so an add never files it
        // twice in one group.
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup g = (ContactGroup) groups.elementAt(i);
            if (listId == null || key(g.getId()).equals(key(listId))) {
                g.removeContact(c);
                c.groups.removeElement(g.getId());
            }
        }
        if (add) {
            ContactGroup g = group(listId);
            g.addContact(c);
            c.groups.addElement(g.getId());
        }
    }

    /** Applies a new status; the contact moves to the bucket of its presence in its groups. */
    private void setStatus(Contact2 c, int status) {
        // The contact is taken out of every group that held it and then added again after
        // groupIndex changes, so each group files it under its new presence.
        Vector in = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup g = (ContactGroup) groups.elementAt(i);
            if (g.removeContact(c)) {
                in.addElement(g);
            }
        }
        c.status = status;
        // Buckets: blocked 5, else status 0 gives 0, 4 gives 1, 3 gives 2, 2 gives 3, and any
        // other status gives 4. For example, a DISCREET contact (4) goes to bucket 1.
        c.groupIndex = c.blocked ? 5 : status == 0 ? 0 : status == 4 ? 1 : status == 3 ? 2 : status == 2 ? 3 : 4;
        for (int i = 0; i < in.size(); i++) {
            ((ContactGroup) in.elementAt(i)).addContact(c);
        }
    }

    /**
     * Both single adds send the same "addcontact" transaction; the answer runs listAnswer and then
     * onContactAdded.
     */
    public int addContact(String id, String nick, String listId) {
        return addContacts(new String[] {id}, new String[] {nick}, listId, "addcontact");
    }

    public int addContactSync(String id, String nick, String listId) {
        return addContacts(new String[] {id}, new String[] {nick}, listId, "addcontact");
    }

    public int addContacts(String[] ids, String[] names, String listId) {
        return addContacts(ids, names, listId, "addcontacts");
    }

    private int addContacts(String[] ids, String[] names, String listId, String type) {
        // lastError 0 marks the empty id, so getSettingAt(-1) reports 0 rather than a server code.
        if (ids.length == 1 && ids[0].length() == 0) {
            // an empty id is not sent: the caller shows its own message for it
            lastError = 0;
            return -1;
        }
        // For example, with max 150 and 149 contacts, adding two ids gives 151 > 150 and is
        // refused without a request.
        int max = Settings.getInstance().getInt(account, "maxContactsNumber", 150);
        if (contacts.size() + ids.length > max) {
            lastError = ErrorCodes.MAX_CONTACTS_ERROR;
            return -1;
        }
        // Only the first number is looked up. The whole batch travels as the lookup's argument and
        // lookedUp resumes it, so any later numbers are caught on that next call.
        for (int i = 0; i < ids.length; i++) {
            if (isNumber(key(ids[i]))) {
                // a mobile number (add by number, phone book): find its user first
                return request("lookup", "<Search-Request>" + pair("USER_MOBILE_NUMBER", key(ids[i]))
                        + "</Search-Request>", new Object[] {ids, names, listId, type}, new Integer(i));
            }
        }
        StringBuffer nicks = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            // Without a nickname the user id is sent as the name.
            nicks.append("<NickName>").append(el("Name", names[i] == null || names[i].length() == 0 ? userOf(ids[i]) : names[i]))
                    .append(el("UserID", userOf(ids[i]))).append("</NickName>");
        }
        // The list sent is also the argument that listAnswer files the contacts under, and the ids
        // go with it so their presence can be asked for.
        String list = listId == null ? defaultList : listId;
        return request(type, "<ListManage-Request>" + el("ContactList", list) + "<AddNickList>" + nicks
                + "</AddNickList><ReceiveList>T</ReceiveList></ListManage-Request>", list, ids);
    }

    /**
     * For example, "+4912" and "12" count as numbers, while "7", "+" and "12a" do not.
     */
    private static boolean isNumber(String s) {
        for (int i = s.startsWith("+") ? 1 : 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return s.length() > 1;
    }

    /** The answer to a mobile number's search: the add goes on with its user, or without the number. */
    private void lookedUp(int id, Object[] add, int index, Element p) {
        // The arrays are the batch carried by the lookup request; a single hit replaces the number
        // with the user id in place.
        String[] ids = (String[]) add[0], names = (String[]) add[1];
        Vector found = results(p);
        if (found.size() == 1) {
            String uid = ((Contact2) found.elementAt(0)).getId();
            // A name that was missing or just the number itself becomes the found user id.
            names[index] = names[index] == null || names[index].equals(ids[index]) ? uid : names[index];
            ids[index] = uid;
        } else {
            // No hit or several hits: the number is dropped and the rest of the batch goes on
            // without it.
            String[] fewerIds = new String[ids.length - 1], fewerNames = new String[ids.length - 1];
            for (int i = 0, j = 0; i < ids.length; i++) {
                if (i != index) {
                    fewerIds[j] = ids[i];
                    fewerNames[j++] = names[i];
                }
            }
            ids = fewerIds;
            names = fewerNames;
        }
        // An empty batch is not sent again. Otherwise the rest goes out, or the next number in it
        // is looked up.
        int next = ids.length == 0 ? -1 : addContacts(ids, names, (String) add[2], (String) add[3]);
        if (next == -1) {
            // 531 when nothing was left to add, else the code the renewed add left in lastError.
            fail(id, ids.length == 0 ? 531 : lastError);
            controller.onContactFailure(id);
        } else if (controller.getPendingIndex() == id) {
            controller.setPendingIndex(next);
        }
    }

    public int renameContact(String id, String nick) {
        Contact2 c = getItemByKey(id);
        // A rename rewrites the nickname in the contact's first list, or the default list when it
        // is in none.
        String list = c != null && c.groups.size() > 0 ? (String) c.groups.elementAt(0) : defaultList;
        return request("rename", "<ListManage-Request>" + el("ContactList", list) + "<AddNickList><NickName>"
                + el("Name", nick) + el("UserID", userOf(id)) + "</NickName></AddNickList><ReceiveList>T</ReceiveList>"
                + "</ListManage-Request>", list, id);
    }

    /** Removes the contact from the list. */
    public int removeFromList(String id, String listId) {
        return removeFrom(id, listId, "removecontact");
    }

    /** Removes the contact from the list; "blockremove" is the remove of a block and remove. */
    private int removeFrom(String id, String listId, String type) {
        // The list is sent and also stored as the argument, and the id as the second argument;
        // listAnswer uses both to take the contact out of that group.
        return request(type, "<ListManage-Request>" + el("ContactList", listId == null ? defaultList : listId)
                + "<RemoveNickList>" + el("UserID", userOf(id)) + "</RemoveNickList></ListManage-Request>",
                listId == null ? defaultList : listId, id);
    }

    /** Removes the contact from every list it is in. */
    public int removeFromLists(String id) {
        return removeAll(id, "removecontact");
    }

    /**
     * A contact in no group is removed from the default list. Otherwise one remove goes out per
     * list, and only the id of the last one is returned.
     */
    private int removeAll(String id, String type) {
        Contact2 c = getItemByKey(id);
        if (c == null || c.groups.size() == 0) {
            return removeFrom(id, defaultList, type);
        }
        int req = -1;
        for (int i = 0; i < c.groups.size(); i++) {
            req = removeFrom(id, (String) c.groups.elementAt(i), type);
        }
        return req;
    }

    /** A user outside the contact lists is forgotten when its chat is left. */
    public void removeContact(String id) {
        if (!hasContact(id) && !isPendingContact(id)) {
            others.remove(key(id));
        }
    }

    public int addGroup(String name) {
        // For example, user "bob" and name "Work" give the list id "wv:bob/Work"; the name is also
        // set as the list's DisplayName property.
        String list = "wv:" + userId + "/" + name;
        return request("addgroup", "<CreateList-Request>" + el("ContactList", list) + "<ContactListProperties><Property>"
                + el("Name", "DisplayName") + el("Value", name) + "</Property></ContactListProperties></CreateList-Request>",
                list, name);
    }

    /** Blocks the user, and with alsoRemove takes it out of the contact lists. */
    public int block(String id, boolean alsoRemove) {
        // A remove is only wanted when the user really is a contact; the flag travels with the
        // request and is reported with the answer.
        alsoRemove = alsoRemove && hasContact(id);
        int req = request("block", "<BlockEntity-Request><BlockList><AddList>" + el("UserID", userOf(id))
                + "</AddList></BlockList></BlockEntity-Request>", id, new Boolean(alsoRemove));
        if (req != -1 && alsoRemove) {
            // The removes go out only when the block request was queued; their "blockremove"
            // answers refresh the list instead of reporting a removal.
            removeAll(id, "blockremove");
        }
        return req;
    }

    /** Unblocks the user, and with alsoAdd puts it into the default list. */
    public int unblock(String id, boolean alsoAdd) {
        // Only someone not yet in the lists is added; the add's answer, "unblockadd", only
        // refreshes the list.
        alsoAdd = alsoAdd && !hasContact(id);
        int req = request("unblock", "<BlockEntity-Request><BlockList><RemoveList>" + el("UserID", userOf(id))
                + "</RemoveList></BlockList></BlockEntity-Request>", id, new Boolean(alsoAdd));
        if (req != -1 && alsoAdd) {
            addContacts(new String[] {id}, new String[] {null}, defaultList, "unblockadd");
        }
        return req;
    }

    /** The answer to an authorization request that was rejected: block == true also blocks. */
    public void rejectAuthorization(String id, boolean block) {
        // With block the user is blocked and then denied. A blocked user without block is only
        // unblocked, with no deny. Anyone else is simply denied.
        if (block) {
            request("block", "<BlockEntity-Request><BlockList><AddList>" + el("UserID", userOf(id))
                    + "</AddList></BlockList></BlockEntity-Request>", id, null);
        } else if (isBlocked(id)) {
            request("unblock", "<BlockEntity-Request><BlockList><RemoveList>" + el("UserID", userOf(id))
                    + "</RemoveList></BlockList></BlockEntity-Request>", id, null);
            return;
        }
        request("deny", "<PresenceAuth-User>" + el("UserID", userOf(id)) + el("Acceptance", "F") + "</PresenceAuth-User>",
                id, null);
    }

    /** Drops the user's pending authorization request from the list. */
    public void dropAuthorizationRequest(String id) {
        // Only the local list changes; nothing is sent to the server.
        pendingAuth.removeElement(key(id));
    }

    /** Lets the user see my presence; alsoAdd also puts it into my contact list. */
    public int answerAuthorization(String id, boolean alsoAdd) {
        // The request leaves the list before the limit check, so a refused add still drops it.
        pendingAuth.removeElement(key(id));
        // >= because the accept would add one more contact.
        if (alsoAdd && contacts.size() >= Settings.getInstance().getInt(account, "maxContactsNumber", 150)) {
            lastError = ErrorCodes.MAX_CONTACTS_ERROR;
            return -1;
        }
        int req = request("allow", "<PresenceAuth-User>" + el("UserID", userOf(id)) + el("Acceptance", "T")
                + "</PresenceAuth-User>", id, null);
        // When an add follows, its id is returned, and its answer reports the new contact. An
        // allow answer reports it only when the allow's own id is the controller's pending one.
        if (req != -1 && alsoAdd && !hasContact(id)) {
            return addContact(id, null, defaultList);
        }
        return req;
    }

    // ---- presence ----

    /** Sets the own status and status text. */
    public int setOwnStatus(int status, String statusText) {
        // Only status 5 sends OnlineStatus F. Otherwise 0 is AVAILABLE, 4 is DISCREET, and any
        // other value is NOT_AVAILABLE.
        String availability = status == 0 ? "AVAILABLE" : status == 4 ? "DISCREET" : "NOT_AVAILABLE";
        String text = statusText == null ? "" : statusText;
        int req = request("status", WvTemplates.presenceUpdateTemplates[0] + presenceValue("OnlineStatus", status == 5 ? "F" : "T")
                + presenceValue("UserAvailability", availability) + presenceValue("StatusText", text)
                + "</PresenceSubList></UpdatePresence-Request>", null, null);
        // The own contact takes the new values as soon as the request is queued, before the server
        // answers.
        if (req != -1) {
            own.status = status;
            own.statusText = text;
        }
        return req;
    }

    /** Publishes the own display name (Alias); enabled == false clears it. */
    public void publishAlias(String name, boolean enabled) {
        // The templates put the escaped name between their first and second parts; a disabled
        // alias sends an empty value.
        String[] t = WvTemplates.presenceUpdateTemplates;
        request("alias", t[0] + t[1] + esc(enabled ? name : "") + t[2] + "</PresenceSubList></UpdatePresence-Request>",
                null, null);
    }

    public int requestProperties(String id, boolean own) {
        // The answer, type "properties", fills the property vector passed to
        // onContactPropertiesReceived.
        return request("properties", WvTemplates.getPresenceTemplates[0] + esc(userOf(id))
                + WvTemplates.getPresenceTemplates[1], id, null);
    }

    public void setOwnAvatar(byte[] bytes) {
        ownAvatar = bytes;
    }

    public byte[] getOwnAvatar() {
        return ownAvatar;
    }

    /** Whether no avatar of the user has been kept yet. */
    public boolean hasNoAvatar(String id) {
        // Only the own user's avatar is kept, so every other id, or a missing own avatar, counts
        // as having none.
        return ownAvatar == null || !StringUtil.isSameUser(id, userId, account);
    }

    public boolean supportsPictures() {
        return Settings.getInstance().getBoolean(account, "pictureSupport", true);
    }

    // ---- messages ----

    public ChatEntry getThread(String key) {
        // Threads are stored under key(key), but the participant is added in the form the caller
        // gave.
        ChatEntry chat = (ChatEntry) threads.get(key(key));
        if (chat == null) {
            chat = new ChatEntry();
            chat.parts.addElement(userId);
            chat.parts.addElement(key);
            threads.put(key(key), chat);
        }
        return chat;
    }

    public boolean sendMessage(String key, String text) {
        // Offline messages are kept as {key, text} and sent by sendNow after the next login.
        if (!loggedIn) {
            unsent.addElement(new String[] {key, text});
            return false;
        }
        long now = System.currentTimeMillis();
        ChatEntry chat = getThread(key);
        // The message joins the thread and the controller is told before the server answers; a
        // failure arrives later through sent() as onError.
        chat.messages.addElement(new StoredMessage(userId, text, null, now, false, 0, true, null));
        chat.lastTime = new Long(now);
        ChatRoom room = (ChatRoom) rooms.get(key(key));
        // A key of a joined room addresses the group; any other key addresses a user.
        String to = room != null && room.isJoined() ? "<Group>" + el("GroupID", room.getId()) + "</Group>" : user(userOf(key));
        send("send", "<SendMessage-Request><DeliveryReport>F</DeliveryReport><MessageInfo><ContentType>text/plain"
                + "</ContentType><Recipient>" + to + "</Recipient></MessageInfo>" + el("ContentData", text)
                + "</SendMessage-Request>", key, null);
        if (room != null && room.isJoined()) {
            controller.onNewChatMessage(room.getId());
        } else {
            controller.onNewMessage(key);
        }
        return true;
    }

    public boolean hasPendingSend() {
        return unsent.size() > 0;
    }

    /** Sends the messages written offline to the user (all == true: to everyone). */
    public void sendNow(String key, boolean all) {
        // The index only advances when a message is skipped, because removing one shifts the rest
        // down; the loop stops once the session ends.
        for (int i = 0; loggedIn && i < unsent.size();) {
            String[] m = (String[]) unsent.elementAt(i);
            if (all || key(m[0]).equals(key(key))) {
                unsent.removeElementAt(i);
                sendMessage(m[0], m[1]);
            } else {
                i++;
            }
        }
    }

    public void updateReadState(int count) {
        readCount = count;
    }

    /** Marks the chat read and confirms the delivery of its first readCount received messages. */
    public void clearUnread(String key) {
        // The oldest ids are acknowledged first. For example, with readCount 2 and ids [m1, m2,
        // m3], m1 and m2 are confirmed and m3 stays.
        getThread(key).unreadCount = 0;
        Vector ids = (Vector) unread.get(key(key));
        for (int i = 0; ids != null && ids.size() > 0 && i < readCount; i++) {
            request("delivered", "<MessageDelivered>" + el("MessageID", (String) ids.elementAt(0)) + "</MessageDelivered>",
                    null, null);
            ids.removeElementAt(0);
        }
    }

    /** Sends the link of an uploaded picture to the user. */
    public int sendLink(String link, String to) {
        // 0 when the link went out, -1 when it was kept for sending after the next login.
        return sendMessage(to, link) ? 0 : -1;
    }

    public void removeChat(String key) {
        threads.remove(key(key));
        unread.remove(key(key));
    }

    public Vector getRooms() {
        Vector v = new Vector();
        for (Enumeration e = rooms.elements(); e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    /** Forgets the chats and rooms of the session. */
    public void clearAll() {
        // Contacts and the session itself are left as they are.
        threads.clear();
        unread.clear();
        rooms.clear();
        invitations.removeAllElements();
        unsent.removeAllElements();
    }

    /** Nothing is kept on the phone: the server holds the lists, so there is nothing to write. */
    public void commit() {
        // Only the number of chats is logged.
        Log.log("session " + account + ": " + threads.size() + " chats kept", 4);
    }

    // ---- search and rooms ----

    public Vector getSearchResults() {
        return searchResults;
    }

    public int getSearchKind() {
        return searchKind;
    }

    /** User search by first name, last name and display name; empty fields are left out. */
    public int searchUsers(String first, String last, String display) {
        // With every field empty, an empty USER_ID pair is sent instead.
        String pairs = pair("USER_FIRST_NAME", first) + pair("USER_LAST_NAME", last) + pair("USER_ALIAS", display);
        return request("search", "<Search-Request>" + (pairs.length() == 0 ? pair("USER_ID", "") : pairs)
                + "</Search-Request>", new Integer(0), null);
    }

    /**
     * A missing or empty value adds no pair.
     */
    private static String pair(String element, String value) {
        return value == null || value.length() == 0 ? ""
                : "<SearchPairList>" + el("SearchElement", element) + el("SearchString", value) + "</SearchPairList>";
    }

    /** Room search by name and topic; with no match the room is created. */
    public int createRoom(String name, String topic) {
        // Only a search is sent here. The "roomsearch" answer creates a searchable room when
        // nothing is found and a name was given.
        String pairs = pair("GROUP_NAME", name) + pair("GROUP_TOPIC", topic);
        return request("roomsearch", "<Search-Request>" + (pairs.length() == 0 ? pair("GROUP_ID", "") : pairs)
                + "</Search-Request>", name, topic);
    }

    /** The public room list. */
    public int requestRoomList() {
        return request("search", "<Search-Request><SearchPairList><SearchElement>GROUP_NAME</SearchElement><SearchString>"
                + "</SearchString></SearchPairList></Search-Request>", new Integer(3), null);
    }

    /** Creates a private (not searchable) room owned by the user. */
    public int createPrivateRoom(String ownId) {
        // For example, user "bob" gives "wv:bob/chat" followed by the current milliseconds. No
        // name or topic is set, and Searchable is F.
        return createGroup("wv:" + userOf(ownId) + "/chat" + System.currentTimeMillis(), null, null, false);
    }

    private int createGroup(String groupId, String name, String topic, boolean searchable) {
        return request("createroom", "<CreateGroup-Request>" + el("GroupID", groupId) + "<GroupProperties>"
                + (name == null ? "" : "<Property>" + el("Name", "Name") + el("Value", name) + "</Property>")
                + (topic == null ? "" : "<Property>" + el("Name", "Topic") + el("Value", topic) + "</Property>")
                + "<Property>" + el("Name", "Searchable") + el("Value", searchable ? "T" : "F") + "</Property>"
                + "</GroupProperties></CreateGroup-Request>", groupId, null);
    }

    public int joinRoom(String roomKey, String alias) {
        chatAlias = alias;
        // room() makes the room entry before the join is sent, so its id is known for the request
        // and for the answer.
        return request("join", "<JoinGroup-Request>" + el("GroupID", room(roomKey).getId()) + "<ScreenName>"
                + el("SName", alias) + "</ScreenName><JoinedRequest>T</JoinedRequest></JoinGroup-Request>", roomKey, alias);
    }

    public int leaveRoom(String roomKey) {
        return request("leave", "<LeaveGroup-Request>" + el("GroupID", room(roomKey).getId()) + "</LeaveGroup-Request>",
                roomKey, null);
    }

    public int inviteToRoom(String roomKey, String id) {
        // The invitation id is "i" followed by the current milliseconds.
        return request("invite", "<Invite-Request>" + el("InviteID", "i" + System.currentTimeMillis())
                + el("InviteType", "GR") + el("GroupID", room(roomKey).getId()) + "<Recipient>" + user(userOf(id))
                + "</Recipient>" + (chatAlias == null ? "" : "<ScreenName>" + el("SName", chatAlias) + "</ScreenName>")
                + "</Invite-Request>", roomKey, id);
    }

    /** Answers the invitation to the room and drops it from the list. */
    public int answerInvitation(String roomKey, boolean accept) {
        // The stored invitation id and the first matching invitation are dropped. Without a stored
        // id nothing is sent and -1 is returned.
        String inviteId = (String) inviteIds.remove(key(roomKey));
        for (int i = 0; i < invitations.size(); i++) {
            if (key(((ChatRoom) invitations.elementAt(i)).getId()).equals(key(roomKey))) {
                invitations.removeElementAt(i);
                break;
            }
        }
        return inviteId == null ? -1 : request("inviteanswer", "<InviteUser-Response>" + el("InviteID", inviteId)
                + el("Acceptance", accept ? "T" : "F") + "</InviteUser-Response>", roomKey, null);
    }

    /** The room of the key, made when unknown. */
    private ChatRoom room(String roomKey) {
        // New rooms get a "wv:" prefix and the last '/' part of the normalized key as their name.
        ChatRoom room = (ChatRoom) rooms.get(key(roomKey));
        if (room == null) {
            room = new ChatRoom();
            room.key = roomKey.startsWith("wv:") ? roomKey : "wv:" + roomKey;
            room.setName(Connection2.normalize(roomKey).substring(Connection2.normalize(roomKey).lastIndexOf('/') + 1));
            room.setArchived(true);
            rooms.put(key(roomKey), room);
        }
        return room;
    }

    public Vector getJoinedRooms() {
        Vector v = new Vector();
        for (Enumeration e = rooms.elements(); e.hasMoreElements();) {
            ChatRoom room = (ChatRoom) e.nextElement();
            if (room.isJoined()) {
                v.addElement(room);
            }
        }
        return v;
    }

    public boolean hasRoom(String key) {
        return rooms.containsKey(key(key));
    }

    public ContactEntry findRoom(String key) {
        return (ChatRoom) rooms.get(key(key));
    }

    public ChatRoom getRoom(String key, boolean create) {
        return create ? room(key) : (ChatRoom) rooms.get(key(key));
    }

    public String getChatAlias() {
        return chatAlias;
    }

    public Vector getInvitations() {
        return invitations;
    }

    // ---- pictures ----

    /** Uploads the picture to the server's picture store; its link then goes to the user. */
    public void uploadPicture(String fileName, final InputStream stream, long timestamp, String mime, final String to,
            final long length) {
        String base = serverUrl();
        int path = base.indexOf('/', base.indexOf("//") + 2);
        StringBuffer name = new StringBuffer();
        if (fileName == null) {
            // a camera picture has no file name: picture.<subtype of the mime type>
            fileName = "picture." + mime.substring(mime.indexOf('/') + 1);
        }
        // Only ASCII digits, letters, '.' and '-' are kept, so "my pic.jpg" becomes "my_pic.jpg".
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            name.append(c < 128 && (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '.'
                    || c == '-') ? c : '_');
        }
        final String uri = (path == -1 ? base : base.substring(0, path)) + "/pictures/" + key(userId) + "/" + timestamp
                + "-" + name;
        // The request parameters: 0 address, 1 recipient, 2 method, 3 mime type, 5 credentials;
        // onTransfer reads 0 and 1 back.
        final Object[] data = new Object[] {uri, to, "POST", mime, null, userId + ":" + password};
        // The upload runs on its own thread, so the caller returns at once; its result comes back
        // through Transport.handleResponse.
        new Thread() {
            public void run() {
                CirRequest req = new CirRequest(SessionManager.getInstance().nextRequestId());
                req.setType("upload");
                req.setChannel(account);
                req.setParams(data, 0);
                int code;
                try {
                    code = Transport.upload(stream, uri, data, length);
                } catch (Exception e) {
                    // An exception whose message is "55" keeps that code; any other failure counts
                    // as 8.
                    code = "55".equals(e.getMessage()) ? 55 : 8;
                }
                Transport.handleResponse(req, code, null);
            }
        }.start();
    }

    /** Downloads the file at the link. */
    public int download(final String url) {
        final int id = SessionManager.getInstance().nextRequestId();
        new Thread() {
            public void run() {
                CirRequest req = new CirRequest(id);
                req.setType("download");
                req.setChannel(account);
                req.setParams(new Object[] {url, new Integer(id)}, 0);
                byte[] bytes = null;
                int status = 0;
                try {
                    // The link gets a scheme through UrlAction.toAddress if it lacks one.
                    bytes = Transport.download(UrlAction.toAddress(url), -1, true);
                } catch (Exception e) {
                    String m = e.getMessage();
                    // Exception messages "54" and "55" become that status; any other failure is
                    // 53.
                    status = "54".equals(m) || "55".equals(m) ? Integer.parseInt(m) : 53;
                }
                Transport.handleResponse(req, status, bytes);
            }
        }.start();
        // The id is known before the thread runs, so the caller can match the later
        // onDataDownloaded.
        return id;
    }

    /** The end of an upload or download (from Transport.handleResponse). */
    void onTransfer(CirRequest req) {
        // Parameters of an upload are the array built in uploadPicture; a download reads its
        // status at 2 and its bytes at 3.
        Object[] p = (Object[]) req.getParams();
        if (req.getType().equals("upload")) {
            int code = Integer.parseInt(req.getResponse());
            // An upload reply of 200 is reported as 37 and 55 stays 55; every other code becomes
            // 8.
            controller.onError((String) p[1], code == 200 ? 37 : code == 55 ? 55 : 8, (String) p[0]);
        } else {
            int status = ((Integer) p[2]).intValue();
            controller.onDataDownloaded(((Integer) p[1]).intValue(), status, (String) p[0], (byte[]) p[3]);
        }
    }

    // ---- billing (the billing service at the setting "billingURL") ----

    /** Asks whether the user has paid; an unpaid answer keeps the offer as record id. */
    public int getTotalCount() {
        // The id is returned before the billing thread has asked anything.
        int id = SessionManager.getInstance().nextRequestId();
        billing("check", id);
        return id;
    }

    /** The purchase of the offer; only a "paid" answer lets the billing pass. */
    public int findInVector(Vector messages, boolean global) {
        // A "buy" answer only reports visibility true or false; it keeps no record.
        int id = SessionManager.getInstance().nextRequestId();
        billing("buy", id);
        return id;
    }

    private void billing(final String op, final int id) {
        final String url = Settings.getInstance().getString(account, "billingURL", "");
        new Thread() {
            public void run() {
                String reply = "";
                try {
                    if (url.length() > 0) {
                        reply = Connection2.decode(Transport.download(url + (url.indexOf('?') == -1 ? '?' : '&') + "op=" + op
                                + "&user=" + key(controller.getUserName()), -1, true));
                    }
                } catch (Exception e) {
                    Log.log("billing: " + e.getMessage(), 4);
                }
                // The reply is plain lines of name=value; a failed download leaves it empty, so
                // both fields are null.
                String status = field(reply, "status=");
                String text = field(reply, "text=");
                if (text != null) {
                    // The offer text becomes the description of code 902, which getKeyAt then
                    // shows.
                    descriptions.put(new Integer(UNPAID), text);
                }
                // "paid" passes for either op. An unpaid "buy" reports false. A "check" with an
                // answer, or without a billing address, keeps the offer under the id with error
                // 902. Anything else counts as no connection.
                if ("paid".equals(status)) {
                    controller.onVisibilityChanged(true);
                } else if (op.equals("buy")) {
                    controller.onVisibilityChanged(false);
                } else if (status != null || url.length() == 0) {
                    // unpaid, or no billing address to ask: not a lost connection
                    StoredMessage offer = new StoredMessage();
                    offer.setSender(text != null ? text : url.length() == 0 ? Strings.get(account, Strings.BILLING_ERROR_TEXT) : "");
                    offer.setFlagged(true);
                    records.put(new Integer(id), offer);
                    errors.put(new Integer(id), new Integer(UNPAID));
                    controller.onPresenceChanged(id);
                } else {
                    fail(id, NO_CONNECTION);
                    controller.onContactAction(id);
                }
            }
        }.start();
    }

    /** The value of the line starting with name= in a billing reply, or null. */
    private static String field(String reply, String name) {
        // For example, with "status=paid\ntext=Thanks" and "text=", the search finds "\ntext=" at
        // 11, so at is 12 and the value is "Thanks".
        int at = reply.startsWith(name) ? 0 : reply.indexOf("\n" + name) + 1;
        // at is 0 both for a field at the very start and for no match at all; the startsWith test
        // tells the two apart.
        if (at == 0 && !reply.startsWith(name)) {
            return null;
        }
        int end = reply.indexOf('\n', at);
        return reply.substring(at + name.length(), end == -1 ? reply.length() : end).trim();
    }

    public StoredMessage getRecordAt(int id) {
        return (StoredMessage) records.get(new Integer(id));
    }

    // ---- state and errors ----

    public boolean isLoaded() {
        return loggedIn;
    }

    public boolean isLoggingIn() {
        // True only between the login request and its successful answer.
        return loginRequest != -1 && !loggedIn;
    }

    /** The error code of the request id; -1 gives the code of the last failure. */
    public int getSettingAt(int id) {
        // A request without a stored code falls back to the last failure code.
        Integer code = id == -1 ? null : (Integer) errors.get(new Integer(id));
        return code == null ? lastError : code.intValue();
    }

    /** The text of an error code: the server's description, else the configured text. */
    public String getKeyAt(int code) {
        // A server description wins. Code 503 without one uses the no-connection text, and every
        // other code uses the configured error text.
        String text = (String) descriptions.get(new Integer(code));
        if (code == NO_CONNECTION && text == null) {
            return Strings.get(account, Strings.NO_CONNECTION_TEXT);
        }
        return text != null ? text : ErrorCodes.getMessage(code, account);
    }

    /**
     * Each failure is kept under its request id and also as the latest code.
     */
    private void fail(int id, int code) {
        lastError = code;
        errors.put(new Integer(id), new Integer(code));
    }

    /** Drops the session state after a logout or a lost session. */
    private void end() {
        // Polling and the push channel are closed, and the contact state is dropped. Chats,
        // offline messages and rooms stay, with every room marked as not joined.
        loggedIn = false;
        loginRequest = -1;
        pollPending = false;
        sessionId = "";
        SessionManager.getInstance().closePolling(account);
        SessionManager.getInstance().closeChannel(account);
        contacts.clear();
        others.clear();
        pendingAuth.removeAllElements();
        blocked.clear();
        groups.removeAllElements();
        invitations.removeAllElements();
        for (Enumeration e = rooms.elements(); e.hasMoreElements();) {
            ((ChatRoom) e.nextElement()).setJoined(false);
        }
    }

    // ---- replies ----

    /** A reply of the server to the request, or null when the request failed. */
    void onReply(CirRequest req, String xml) {
        int id = req.getIdAt(0);
        if (req.isCancelled()) {
            // 11 is the length of "<SessionID>", so the substring is the id up to the next tag.
            int sid = xml == null ? -1 : xml.indexOf("<SessionID>");
            if ("login".equals(req.getType()) && sid != -1 && !loggedIn) {
                // the login went through after all: end that session on the server
                sessionId = xml.substring(sid + 11, xml.indexOf('<', sid + 11));
                // The late session is ended under its own id, and sessionId is then cleared again;
                // "cancelled" is neither answered nor reported on failure.
                send("cancelled", "<Logout-Request/>", null, null);
                sessionId = "";
            }
            return;
        }
        if ("poll".equals(req.getType())) {
            // Any reply or failure of a poll frees the next tick to poll again.
            pollPending = false;
        }
        if (xml == null) {
            // A null reply means every attempt failed; the stored argument is passed on, for
            // example the recipient of a failed send.
            Object[] r = (Object[]) requests.remove(new Integer(id));
            failed(req.getType(), id, r == null ? null : r[1]);
            return;
        }
        if ("poll".equals(req.getType())) {
            pollFailures = 0;
        }
        // handle removes the entries it answers. A poll whose reply holds only pushed primitives
        // has no answer of its own, so its entry is removed here.
        handle(xml, req);
        // a poll that brings primitives gets no answer of its own
        requests.remove(new Integer(id));
    }

    private void failed(String type, int id, Object arg) {
        fail(id, NO_CONNECTION);
        if (type.equals("login")) {
            loginRequest = -1;
            controller.onLoginError(id);
        } else if (type.equals("poll")) {
            // For example, the third failed poll in a row ends the session and reports the
            // connection lost.
            if (loggedIn && ++pollFailures >= MAX_POLL_FAILURES) {
                end();
                controller.onConnectionLost();
            }
        } else if (type.equals("logout")) {
            end();
            controller.onLogout();
        } else if (type.equals("send")) {
            controller.onError((String) arg, 8, null);
        } else if (type.equals("search") || type.equals("roomsearch") || type.equals("createroom")) {
            controller.onSearchError(id);
        } else if (" keepalive delivered getlist readlist blocked presence capability cancelled ".indexOf(" " + type + " ") == -1) {
            controller.onContactFailure(id);
        }
    }

    private void handle(String xml, CirRequest req) {
        Element root;
        try {
            KXmlParser parser = new KXmlParser();
            // The reply is turned back into bytes and read as UTF-8 by the kXML parser.
            parser.setInput(new InputStreamReader(new ByteArrayInputStream((byte[]) Connection2.encode(xml)), "UTF-8"));
            Document doc = new Document();
            doc.parse(parser);
            root = doc.getRootElement();
        } catch (Exception e) {
            // A reply that cannot be parsed is treated like a failed request of the same type.
            Log.logException(this, e, "WV reply not parsed");
            Object[] r = (Object[]) requests.remove(new Integer(req.getIdAt(0)));
            failed(req.getType(), req.getIdAt(0), r == null ? null : r[1]);
            return;
        }
        // Every reply is Session, then Transaction elements, each with a descriptor and a content
        // whose first element child is the primitive.
        Element session = child(root, "Session");
        Vector transactions = children(session, "Transaction");
        for (int i = 0; i < transactions.size(); i++) {
            Element t = (Element) transactions.elementAt(i);
            Element descriptor = child(t, "TransactionDescriptor");
            Element content = child(t, "TransactionContent");
            Element primitive = content == null ? null : first(content);
            if (primitive == null) {
                continue;
            }
            // TransactionMode Request marks a primitive the server pushed. Answers are matched by
            // TransactionID, and an unknown or unreadable id (-1) is skipped.
            if ("Request".equals(text(descriptor, "TransactionMode"))) {
                pushed(primitive);
            } else {
                Integer id = new Integer(number(text(descriptor, "TransactionID"), -1));
                Object[] r = (Object[]) requests.remove(id);
                if (r != null) {
                    answer((String) r[0], id.intValue(), r[1], r[2], primitive);
                }
            }
        }
    }

    /** The result code of a reply primitive: its Result, or Result of its Status. */
    private int code(Element p, int id) {
        // Without a Result the primitive counts as 200, a success.
        Element result = child(p, "Result");
        if (result == null) {
            return 200;
        }
        int code = number(text(result, "Code"), 200);
        String description = text(result, "Description");
        if (description != null && code != 200) {
            descriptions.put(new Integer(code), description);
        }
        // 201 also counts as success; any other code is stored for the request.
        if (code != 200 && code != 201) {
            fail(id, code);
        }
        return code;
    }

    private void answer(String type, int id, Object arg, Object arg2, Element p) {
        int code = code(p, id);
        boolean ok = code == 200 || code == 201;
        if (type.equals("login")) {
            loginRequest = -1;
            // 402 at login means payment is needed: the billing check runs under the login's id,
            // so the 902 offer is found under that id.
            if (code == 402) {
                billing("check", id);
                return;
            }
            if (!ok) {
                controller.onLoginError(id);
                return;
            }
            // From here on every envelope carries the new session id.
            sessionId = text(p, "SessionID");
            loggedIn = true;
            pollFailures = 0;
            // KeepAliveTime is in seconds. If the server wants it sooner than the current
            // interval, half of it is used; for example, 60 with an interval of 120000 gives 30000
            // ms. The interval is a static shared by all accounts.
            int ttl = number(text(p, "KeepAliveTime"), 0);
            if (ttl > 0 && ttl * 1000 < ConnectionPoller.keepAliveInterval) {
                ConnectionPoller.keepAliveInterval = ttl * 500;
            }
            controller.onTransactionState(id, 4);
            SessionManager.getInstance().startPolling(account);
            if (ConnectionPoller.isTcpEnabled(account)) {
                // TCP push is offered only when it is enabled for the account; the answer,
                // "capability", opens the channel.
                send("capability", "<ClientCapability-Request>" + el("ClientID", "WV:" + userId)
                        + "<CapabilityList><SupportedCIRMethod>TCP</SupportedCIRMethod></CapabilityList>"
                        + "</ClientCapability-Request>", null, null);
            }
            // Sends the presence chosen at login; a missing status text goes out as "".
            setOwnStatus(own.status, own.statusText);
            send("getlist", "<GetList-Request/>", null, null);
            send("blocked", "<GetBlockedList-Request/>", null, null);
            controller.onLoginDone();
            // Messages written while offline go out now, for every user.
            sendNow(null, true);
        } else if (type.equals("logout")) {
            end();
            controller.onLogout();
        } else if (type.equals("poll")) {
            // 604 on a poll means the server no longer knows the session.
            if (code == 604 && loggedIn) {
                end();
                controller.onConnectionLost();
            }
        } else if (type.equals("capability")) {
            Element agreed = child(p, "AgreedCapabilityList");
            String host = text(agreed, "TCPAddress");
            if (host != null) {
                // A missing TCPPort gives port 0.
                SessionManager.getInstance().openChannel(host, number(text(agreed, "TCPPort"), 0), account, sessionId);
            }
        } else if (type.equals("getlist")) {
            // Each list gets its group at once, and one readlist per list fetches its members;
            // each readlist answer then asks for that list's presence.
            defaultList = text(p, "DefaultContactList");
            Vector lists = children(p, "ContactList");
            for (int i = 0; i < lists.size(); i++) {
                String list = textOf((Element) lists.elementAt(i));
                group(list);
                send("readlist", "<ListManage-Request>" + el("ContactList", list)
                        + "<ReceiveList>T</ReceiveList></ListManage-Request>", list, null);
            }
        } else if (type.equals("readlist") || type.equals("addcontact") || type.equals("addcontacts")
                || type.equals("rename") || type.equals("removecontact") || type.equals("blockremove")
                || type.equals("unblockadd")) {
            listAnswer(type, id, (String) arg, arg2, p, ok);
        } else if (type.equals("presence")) {
            presence(p);
        } else if (type.equals("properties")) {
            // The property vector has eight slots: 1 avatar content, 2 user id, 3 name, 4 status
            // text, 5 mood, 7 false; 0 and 6 stay null.
            Vector v = children(p, "Presence");
            Element presence = v.size() > 0 ? (Element) v.elementAt(0) : null;
            if (!ok || presence == null) {
                controller.onContactFailure(id);
                return;
            }
            // presence() runs first, so the contact's name and status text used as fallbacks below
            // are already the new ones.
            presence(p);
            Element sub = child(presence, "PresenceSubList");
            Element avatar = child(sub, "StatusContent");
            Vector props = new Vector();
            props.setSize(8);
            props.setElementAt(avatar == null ? null : text(avatar, "DirectContent"), 1);
            props.setElementAt(userOf(text(presence, "UserID")), 2);
            String uid = text(presence, "UserID");
            Contact2 c = StringUtil.isSameUser(uid, userId, account) ? own : contact(uid);
            String alias = value(sub, "Alias");
            String statusText = value(sub, "StatusText");
            props.setElementAt(alias != null && alias.length() > 0 ? alias : c.displayName, 3);
            props.setElementAt(statusText != null ? statusText : c.statusText, 4);
            props.setElementAt(orEmpty(value(sub, "StatusMood")), 5);
            props.setElementAt(new Boolean(false), 7);
            controller.onContactPropertiesReceived(props, id);
        } else if (type.equals("blocked")) {
            // A missing BlockList or EntityList gives no ids, as child and children return null or
            // empty instead of failing.
            Vector ids = children(child(child(p, "BlockList"), "EntityList"), "UserID");
            for (int i = 0; i < ids.size(); i++) {
                markBlocked(textOf((Element) ids.elementAt(i)), true);
            }
            controller.onBlockListDone();
        } else if (type.equals("lookup")) {
            lookedUp(id, (Object[]) arg, ((Integer) arg2).intValue(), p);
        } else if (type.equals("block") || type.equals("unblock")) {
            if (!ok) {
                controller.onContactFailure(id);
                return;
            }
            // The answer carries the flag of a block-and-remove or an unblock-and-add.
            markBlocked((String) arg, type.equals("block"));
            // one answer for a block and remove or an unblock and add: its "permanently" text
            if (type.equals("block")) {
                controller.onContactBlocked(id, userOf((String) arg), Boolean.TRUE.equals(arg2));
            } else {
                controller.onContactUnblocked(id, userOf((String) arg), Boolean.TRUE.equals(arg2));
            }
        } else if (type.equals("addgroup")) {
            if (!ok) {
                controller.onContactFailure(id);
                return;
            }
            // The answer of the new list names its group after the name the user typed.
            group((String) arg).setName((String) arg2);
            controller.onContactAdded(id, (String) arg2, false);
        } else if (type.equals("allow") || type.equals("deny")) {
            if (!ok) {
                controller.onContactFailure(id);
            } else if (type.equals("allow") && id == controller.getPendingIndex()) {
                // an accept whose contact is already in the list: this answer ends it (else the
                // add that follows does, and a plain allow adds no one)
                controller.onContactAdded(id, userOf((String) arg), false);
            } else {
                // A deny, or an allow that the controller is not waiting on, only refreshes the
                // list.
                controller.onContactListUpdated();
            }
        } else if (type.equals("status") || type.equals("alias")) {
            if (!ok) {
                controller.onContactFailure(id);
            } else {
                controller.userDataUpdated();
            }
        } else if (type.equals("send")) {
            sent((String) arg, p, ok);
        } else if (type.equals("search")) {
            if (!ok) {
                controller.onSearchError(id);
                return;
            }
            searchKind = ((Integer) arg).intValue();
            searchResults = results(p);
            controller.onSearchDone();
        } else if (type.equals("roomsearch")) {
            if (!ok) {
                controller.onSearchError(id);
                return;
            }
            searchKind = 1;
            searchResults = results(p);
            // No hit for a named room: a searchable room "wv:<user>/<name>" is created with the
            // topic, and its answer reports onRoomCreated.
            if (searchResults.size() == 0 && arg != null && ((String) arg).length() > 0) {
                int next = createGroup("wv:" + userId + "/" + arg, (String) arg, (String) arg2, true);
                if (controller.getPendingIndex() == id) {
                    controller.setPendingIndex(next); // a Cancel now drops the room's creation
                }
            } else {
                controller.onSearchDone();
            }
        } else if (type.equals("createroom")) {
            if (!ok) {
                controller.onSearchError(id);
                return;
            }
            // Makes sure the room is known before the controller is told.
            room((String) arg);
            controller.onRoomCreated((String) arg);
        } else if (type.equals("join")) {
            if (!ok) {
                controller.onContactFailure(id);
                return;
            }
            ChatRoom room = room((String) arg);
            room.setJoined(true);
            // The room keeps the alias used to join as its info.
            room.info = (String) arg2;
            members(room, child(child(p, "Joined"), "UserMapList"), true);
            Element welcome = child(p, "WelcomeNote");
            if (welcome != null) {
                // A welcome note is stored as a room message from the room itself.
                received(room.getId(), room.getRoomName(), text(welcome, "ContentData"), null, true);
            }
            controller.onRoomAdded((String) arg);
        } else if (type.equals("leave")) {
            // The room is marked left and its members cleared whatever the result code.
            ChatRoom room = room((String) arg);
            room.setJoined(false);
            room.members.clear();
            controller.onRoomLeft((String) arg);
        } else if (type.equals("invite")) {
            if (!ok) {
                // Only a failed invitation is reported.
                controller.onRoomMessage(true, (String) arg);
            }
        }
    }

    private void listAnswer(String type, int id, String list, Object arg2, Element p, boolean ok) {
        // A list that failed to read is not reported; any other failed list change is.
        if (!ok) {
            if (!type.equals("readlist")) {
                controller.onContactFailure(id);
            }
            return;
        }
        ContactGroup group = group(list);
        Element props = child(p, "ContactListProperties");
        Vector properties = children(props, "Property");
        for (int i = 0; i < properties.size(); i++) {
            Element prop = (Element) properties.elementAt(i);
            // The list's DisplayName property renames its group.
            if ("DisplayName".equals(text(prop, "Name"))) {
                group.setName(text(prop, "Value"));
            }
        }
        Vector nicks = children(child(p, "NickList"), "NickName");
        for (int i = 0; i < nicks.size(); i++) {
            Element nick = (Element) nicks.elementAt(i);
            String uid = text(nick, "UserID");
            // A user seen in a list moves from others to contacts, keeping the same Contact2
            // object.
            Contact2 c = contact(uid);
            others.remove(key(uid));
            contacts.put(key(uid), c);
            String name = text(nick, "Name");
            if (name != null && name.length() > 0 && !name.equals(c.displayName)) {
                // A changed name first takes the contact out of this list's group, so the add
                // below files it again under the new name.
                place(c, list, false);
                c.displayName = name;
            }
            if (!c.belongsTo(group.getId(), account)) {
                place(c, list, true);
            }
        }
        if (type.equals("removecontact") || type.equals("blockremove")) {
            String uid = (String) arg2;
            Contact2 c = getItemByKey(uid);
            if (c != null) {
                place(c, list, false);
                // The contact stays a contact while it is still in any other list.
                if (c.groups.size() == 0) {
                    contacts.remove(key(uid));
                }
            }
            if (type.equals("removecontact")) {
                controller.onContactRemoved(id, userOf(uid));
            } else {
                controller.onContactListUpdated();
            }
            return;
        }
        if (type.equals("readlist")) {
            // Presence is asked per list after each read, with the list as argument.
            send("presence", "<GetPresence-Request>" + el("ContactList", list) + "</GetPresence-Request>", list, null);
            controller.onContactListUpdated();
        } else if (type.equals("rename")) {
            controller.onContactListUpdated();
        } else {
            String[] ids = (String[]) arg2;
            // Presence is asked for each added id; the add is reported with the first id.
            for (int i = 0; i < ids.length; i++) {
                send("presence", WvTemplates.getPresenceTemplates[0] + esc(userOf(ids[i]))
                        + WvTemplates.getPresenceTemplates[1], null, null);
            }
            if (type.equals("unblockadd")) {
                controller.onContactListUpdated();
            } else {
                controller.onContactAdded(id, userOf(ids[0]), true);
            }
        }
    }

    private void markBlocked(String id, boolean block) {
        // An unknown id becomes a known user. Re-applying its status then moves it into or out of
        // bucket 5.
        Contact2 c = contact(id);
        c.blocked = block;
        if (block) {
            blocked.put(key(id), c);
        } else {
            blocked.remove(key(id));
        }
        setStatus(c, c.status);
    }

    private void sent(String to, Element p, boolean ok) {
        // Successful sends need nothing, because the message was stored when sent.
        if (ok) {
            return;
        }
        Element result = child(p, "Result");
        Vector details = children(result, "DetailedResult");
        // The first DetailedResult code wins over the Result code; 532 and 533 are reported as 55,
        // and any other failure as 8.
        int code = details.size() > 0 ? number(text((Element) details.elementAt(0), "Code"), 0) : number(text(result, "Code"), 0);
        controller.onError(to, code == 532 || code == 533 ? 55 : 8, null);
    }

    /** Search hits: Contact2 for users, ChatRoom for rooms. */
    private Vector results(Element p) {
        // User hits become known users, and room hits become room entries.
        Vector v = new Vector();
        Element result = child(p, "SearchResult");
        Vector users = children(child(result, "UserList"), "User");
        for (int i = 0; i < users.size(); i++) {
            v.addElement(contact(text((Element) users.elementAt(i), "UserID")));
        }
        Vector groupIds = children(child(result, "GroupList"), "GroupID");
        for (int i = 0; i < groupIds.size(); i++) {
            v.addElement(room(textOf((Element) groupIds.elementAt(i))));
        }
        return v;
    }

    /** Applies every Presence child of p and tells the controller whose presence changed. */
    private void presence(Element p) {
        // The own id updates the own contact; every other id becomes a known user.
        Vector list = children(p, "Presence");
        String[] keys = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Element presence = (Element) list.elementAt(i);
            String uid = text(presence, "UserID");
            Element sub = child(presence, "PresenceSubList");
            Contact2 c = StringUtil.isSameUser(uid, userId, account) ? own : contact(uid);
            keys[i] = c.getId();
            // A presence without a sub list still names its user to the controller.
            if (sub == null) {
                continue;
            }
            String online = value(sub, "OnlineStatus");
            String availability = value(sub, "UserAvailability");
            String alias = value(sub, "Alias");
            String text = value(sub, "StatusText");
            if (text != null) {
                c.statusText = text;
            }
            // An alias renames the own contact or a user outside the lists; list contacts keep
            // their list nickname.
            if (alias != null && alias.length() > 0 && (c == own || !hasContact(uid))) {
                c.displayName = alias;
            }
            // OnlineStatus F gives 2, AVAILABLE 0, DISCREET 4, and any other availability 3; with
            // neither value the old status stays.
            int status = "F".equals(online) ? 2 : "AVAILABLE".equals(availability) ? 0
                    : "DISCREET".equals(availability) ? 4 : availability != null ? 3 : c.status;
            if (c == own) {
                // For the own contact, OnlineStatus F gives 5, the status that setOwnStatus sends
                // as offline.
                own.status = "F".equals(online) ? 5 : status;
            } else {
                setStatus(c, status);
            }
        }
        // The controller is told only when the primitive named at least one user.
        if (keys.length > 0) {
            controller.onContactsPresence(keys, keys.length);
        }
    }

    /** A primitive the server pushed on a poll. */
    private void pushed(Element p) {
        String name = p.getName();
        if (name.equals("NewMessage")) {
            Element info = child(p, "MessageInfo");
            Element sender = child(info, "Sender");
            // A room message carries the sender's screen name under Sender/Group; a missing level
            // yields null, which selects the user branch.
            Element screenName = child(child(sender, "Group"), "ScreenName");
            String text = text(p, "ContentData");
            if (screenName != null) {
                received(text(screenName, "GroupID"), text(screenName, "SName"), text, null, true);
            } else {
                received(text(child(sender, "User"), "UserID"), null, text, text(p, "MessageID"), false);
            }
        } else if (name.equals("PresenceNotification-Request")) {
            presence(p);
        } else if (name.equals("PresenceAuth-Request")) {
            String uid = text(p, "UserID");
            // A repeated request from the same user is listed only once.
            if (!pendingAuth.contains(key(uid))) {
                pendingAuth.addElement(key(uid));
            }
            contact(uid);
            controller.onAuthorizationRequest(userOf(uid));
        } else if (name.equals("InviteUser-Request") && text(p, "GroupID") != null) {
            String groupId = text(p, "GroupID");
            // The invitation is its own ChatRoom object, not the one in rooms; room() only makes
            // sure the room exists to take its name.
            ChatRoom invitation = new ChatRoom();
            invitation.key = groupId;
            invitation.setName(room(groupId).getRoomName());
            invitation.invitation = true;
            invitation.sender = contact(text(child(child(p, "Sender"), "User"), "UserID")).getId();
            invitation.info = text(p, "InviteNote");
            invitations.addElement(invitation);
            // answerInvitation needs this id to answer the server.
            inviteIds.put(key(groupId), text(p, "InviteID"));
            controller.onInvitation(groupId, true);
        } else if (name.equals("GroupChangeNotice")) {
            String groupId = text(p, "GroupID");
            ChatRoom room = room(groupId);
            members(room, child(child(p, "Joined"), "UserMapList"), true);
            // Joins are applied before leaves within one notice.
            members(room, child(child(p, "Left"), "UserMapList"), false);
            controller.onRoomMessage(false, groupId);
        } else if (name.equals("LeaveGroup-Response")) {
            // unasked: the server closed the room (or put me out of it)
            controller.onRoomClosedByServer(text(p, "GroupID"));
        } else if (name.equals("Disconnect")) {
            // A server disconnect ends the session like a logout.
            end();
            controller.onCloseByServer();
        } else {
            Log.log("WV: " + name + " not handled", 4);
        }
    }

    private void members(ChatRoom room, Element map, boolean joined) {
        // Members are keyed by screen name, so the same name joining twice is held once.
        Vector list = children(map, "UserMapping");
        for (int i = 0; i < list.size(); i++) {
            String sname = text((Element) list.elementAt(i), "SName");
            if (joined) {
                room.members.put(sname, sname);
            } else {
                room.members.remove(sname);
            }
        }
    }

    /** Stores a received message in the thread of the user or room and tells the controller. */
    private void received(String from, String screenName, String text, String messageId, boolean inRoom) {
        long now = System.currentTimeMillis();
        // A room message goes to the room's thread and a user message to the sender's thread.
        String key = inRoom ? room(from).getId() : contact(from).getId();
        ChatEntry chat = getThread(key);
        chat.messages.addElement(new StoredMessage(inRoom ? screenName : key, text == null ? "" : text, null, now, true, 0,
                true, null));
        chat.lastTime = new Long(now);
        if (inRoom) {
            controller.onNewChatMessage(key);
            return;
        }
        // Only user messages with a MessageID wait for a delivery confirmation by clearUnread.
        if (messageId != null) {
            Vector ids = (Vector) unread.get(key(key));
            if (ids == null) {
                ids = new Vector();
                unread.put(key(key), ids);
            }
            ids.addElement(messageId);
        }
        controller.onNewMessage(key);
    }

    // ---- XML helpers ----

    private static Element first(Element e) {
        // Text and whitespace children are skipped, so the first element child is the primitive.
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) {
                return e.getElement(i);
            }
        }
        return null;
    }

    private static Vector children(Element e, String name) {
        Vector v = new Vector();
        // A null element gives an empty result, which is what lets child calls be chained over
        // missing elements.
        for (int i = 0; e != null && i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT && e.getElement(i).getName().equals(name)) {
                v.addElement(e.getElement(i));
            }
        }
        return v;
    }

    private static Element child(Element e, String name) {
        Vector v = children(e, name);
        return v.size() == 0 ? null : (Element) v.elementAt(0);
    }

    private static String textOf(Element e) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < e.getChildCount(); i++) {
            // Text and CDATA pieces are joined, then trimmed once.
            if (e.getType(i) == Node.TEXT || e.getType(i) == Node.CDSECT) {
                b.append(e.getText(i));
            }
        }
        return b.toString().trim();
    }

    /** The trimmed text of the first child named name, or null. */
    private static String text(Element e, String name) {
        Element c = child(e, name);
        // A missing child gives null rather than an empty string.
        return c == null ? null : textOf(c);
    }

    /** The PresenceValue of a presence attribute, or null. */
    private static String value(Element sub, String attribute) {
        // For example, with an OnlineStatus attribute holding PresenceValue F this gives "F", and
        // null when either level is missing.
        return text(child(sub, attribute), "PresenceValue");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static int number(String s, int fallback) {
        try {
            // Null or non-numeric text gives the fallback, so a missing Result code counts as 200
            // in code().
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
