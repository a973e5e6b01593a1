package wvserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Stand-in for a WV-CSP 1.2 instant-messaging server (OMA IMPS, XML over HTTP), for development
 * and tests of the phone client. It keeps real state in memory: accounts given at start, sessions,
 * contact lists, presence, authorisations, block lists, messages queued per session, searches,
 * rooms, invitations and uploaded pictures. Nothing is written to disk. It listens on 127.0.0.1 only
 * and handles one request at a time (the HTTP server's own thread), so the state needs no locks.
 *
 * Start:  java stubs/server/wvserver/WvServer.java --port 8080 --users alice:secret,bob:secret2
 *         [--rooms lobby,music] [--unpaid bob] [--verbose]
 *   --users  id:password[:first[:last[:mobile]]], comma separated (names and mobile feed Search).
 *   --rooms  public rooms that exist from the start (GroupID "wv:<name>", no owner).
 *   --unpaid  ids (comma separated) whose Login-Request is answered 402 "Payment required", no session.
 *   --verbose  one line per request on stderr.
 * In-process: WvServer s = WvServer.start(0, "alice:secret,bob:secret2"); s.getPort(); s.stop();
 *   WvServer.start(0, users, unpaid) is the same with --unpaid.
 *
 * HTTP
 * - POST to any path outside /pictures/ (e.g. http://127.0.0.1:8080/wv): one WV-CSP message. The
 *   content type is not checked; the body is XML (UTF-8 unless its declaration says otherwise).
 *   Reply: 200, Content-Type application/vnd.wv.csp.xml, Content-Length set, UTF-8 XML. A message
 *   holding only Response-mode transactions (acknowledgements) gets 200 with an empty body.
 *   A body that is not XML gets 400.
 * - POST /pictures/<any path>: upload (Transport.upload). Body = the raw file, Content-Type kept,
 *   "Authorization: Basic base64(userId:password)" of an account is required (else 401).
 *   Reply 200, text/plain body and Location header = the download URL. A later upload to the same
 *   path replaces the picture.
 * - GET or HEAD /pictures/<same path>: download (Transport.download): 200 with the bytes, the stored
 *   Content-Type and Content-Length; 404 when nothing was uploaded there.
 *
 * Envelope (request; namespaces are not checked):
 *   <WV-CSP-Message><Session><SessionDescriptor><SessionType>Inband|Outband</SessionType>
 *   <SessionID>..</SessionID></SessionDescriptor><Transaction><TransactionDescriptor>
 *   <TransactionMode>Request</TransactionMode><TransactionID>7</TransactionID></TransactionDescriptor>
 *   <TransactionContent>PRIMITIVE</TransactionContent></Transaction>...</Session></WV-CSP-Message>
 * Several Transactions may share a message; each Request-mode one gets its own reply Transaction,
 * in order. Response-mode transactions (the client's Status or MessageDelivered answers to pushed
 * primitives) are accepted and not answered.
 * Reply envelope: same Session element with SessionDescriptor = Outband without SessionID when the
 * request had no SessionID (Login), else Inband + the request's SessionID. Each reply Transaction:
 *   <TransactionDescriptor><TransactionMode>Response</TransactionMode><TransactionID>(echoed)
 *   </TransactionID></TransactionDescriptor><TransactionContent xmlns="...WV-TRC1.2">..
 * Shorthand for driving a user by hand: POST a bare primitive as the whole body, with the session
 * in the query (?session=ID, none for Login-Request); it is handled as one transaction with
 * TransactionID 1 and the reply is a full message.
 *
 * Results: <Result><Code>n</Code><Description>text</Description>[DetailedResult*]</Result>, with
 * <DetailedResult><Code/><Description/><UserID|GroupID|ContactList/></DetailedResult> per failed
 * item; code 200 all done, 201 some failed, else the first failure's code. Primitives whose reply
 * has no Result answer errors with <Status><Result>..</Result></Status>. Codes used:
 * 200 Successful, 201 Partially successful, 402 Bad parameter, 405 Service not supported,
 * 409 Invalid password, 423 Invalid InviteID, 424 Invalid SearchID, 531 Unknown user,
 * 532 Recipient blocked the sender, 533 Recipient not logged in, 600 Session expired,
 * 601 Forced logout, 604 Invalid session, 700 Contact list does not exist, 701 Contact list
 * already exists, 800 Group does not exist, 801 Group already exists, 807 Group already joined,
 * 808 Group not joined, 811 Screen name already in use.
 *
 * Ids: users are written "wv:alice"; "alice", "wv:alice", "alice@any.domain" and any case name the
 * same account. Group and contact-list ids are kept as the client gives them and compared without
 * case and without "wv:". Each account starts with one contact list
 * "wv:<id>/~pep1.0_privatelist" (DisplayName "Contacts", the default list).
 * Every primitive except Login-Request needs a live SessionID, else <Status> 604. A session ends on
 * Logout, on a new login of the same user (the old one is closed with 601) or after TimeToLive
 * seconds without any request (600); a closed session's next Polling-Request gets <Disconnect>.
 *
 * Primitives answered (request -> reply):
 * Login-Request: UserID, Password, [ClientID], [TimeToLive s, default 1800]
 *   -> Login-Response: [ClientID echoed], Result (200, 531 unknown user, 409 wrong password,
 *      402 Payment required for an --unpaid user),
 *      SessionID, KeepAliveTime (= TimeToLive), CapabilityRequest F.
 *   Login sets the user's OnlineStatus T and UserAvailability AVAILABLE (watchers are notified)
 *   and queues a PresenceAuth-Request for every unanswered request to add this user.
 * Logout-Request -> Disconnect: Result 200. Presence becomes OnlineStatus F, UserAvailability
 *   NOT_AVAILABLE (watchers notified); joined rooms are left.
 * KeepAlive-Request: [KeepAliveTime] -> KeepAlive-Response: Result, KeepAliveTime (new time to live).
 * ClientCapability-Request: ClientID, CapabilityList -> ClientCapability-Response: ClientID,
 *   AgreedCapabilityList = the client's list without SupportedCIRMethod/TCPAddress/TCPPort/UDPPort
 *   (this server has no CIR channel: the client must poll over HTTP).
 * Service-Request: ClientID, Functions -> Service-Response: ClientID, Functions (as asked).
 * Polling-Request -> every primitive queued for the session, each in its own Transaction with
 *   TransactionMode Request and a server TransactionID (a number); <Status> 200 when none is queued.
 *   Queued primitives:
 *   NewMessage: MessageID, MessageInfo(ContentType, ContentSize, [ContentEncoding], Recipient,
 *     Sender, DateTime yyyyMMddTHHmmssZ), ContentData. To a user: Recipient User/UserID (me),
 *     Sender User/UserID. In a room: Recipient Group/GroupID, Sender Group/ScreenName(SName, GroupID).
 *   PresenceNotification-Request: Presence(UserID, PresenceSubList xmlns="...WV-PA1.2" holding
 *     every attribute the user has: the ones it sent plus OnlineStatus and UserAvailability).
 *   PresenceAuth-Request: UserID (that user added me and asks to see my presence).
 *   InviteUser-Request: InviteID, InviteType, Sender User/UserID, [GroupID], [InviteNote], [ScreenName].
 *   Invite-Response: InviteID, Acceptance T|F, [ResponseNote], Sender User/UserID (who answered).
 *   GroupChangeNotice: GroupID, Joined|Left UserMapList(UserMapping(UserID, SName)).
 *   Disconnect: Result 600 or 601 (only for a session the server closed).
 * GetList-Request -> GetList-Response: ContactList* (ids), DefaultContactList.
 * CreateList-Request: ContactList, [NickList(NickName(Name, UserID)*)],
 *   [ContactListProperties(Property(Name DisplayName|Default, Value))] -> Status (701 exists).
 * ListManage-Request: ContactList, [AddNickList(NickName(Name, UserID)*)] (adds, or renames a
 *   contact already there), [RemoveNickList(UserID*)], [ContactListProperties] (DisplayName renames
 *   the list, Default T makes it the default), [ReceiveList T]
 *   -> ListManage-Response: Result (700 unknown list, 531 per unknown user), and with ReceiveList T:
 *      NickList(NickName(Name, UserID)*), ContactListProperties(DisplayName, Default).
 *   A newly added contact gets a PresenceAuth-Request (now, or at its next login) unless it has
 *   already allowed me or blocked me; if it has allowed me, my session gets its presence at once.
 * UpdatePresence-Request: PresenceSubList(any attributes: UserAvailability, StatusText, StatusMood,
 *   StatusContent(DirectContent base64, ContentType) = avatar, Alias = display name, ContactInfo ...)
 *   -> Status. Each attribute replaces the stored one of the same name; watchers get a
 *   PresenceNotification-Request. Watchers = logged-in users that have me in a contact list,
 *   that I allowed (PresenceAuth-User T) and that I do not block.
 * GetPresence-Request: User(UserID)* and/or ContactList*, [PresenceSubList(wanted attribute names
 *   as empty elements; none = all)] -> GetPresence-Response: Result (531 unknown user, 700 unknown
 *   list), Presence(UserID, PresenceSubList) per user I may see (myself, or I was allowed and not
 *   blocked); for the others Presence(UserID) only.
 * SubscribePresence-Request: User(UserID)* and/or ContactList* -> Status. Asks authorisation where
 *   missing (as ListManage) and queues the current presence of those I may see.
 * PresenceAuth-User: UserID, Acceptance T|F -> Status. T allows that user to see my presence (and
 *   queues my presence to it); F withdraws it. Either answer ends the pending request.
 * BlockEntity-Request: BlockList([InUse], [AddList(UserID*)], [RemoveList(UserID*)]) -> Status.
 *   A blocked user gets no presence of mine, no PresenceAuth-Request, and its messages and
 *   invitations to me are refused with 532.
 * GetBlockedList-Request -> GetBlockedList-Response: BlockList(InUse T, EntityList(UserID*)).
 * SendMessage-Request: MessageInfo(ContentType default text/plain, [ContentEncoding],
 *   Recipient(User(UserID)*, Group(GroupID)*)), ContentData -> SendMessage-Response: Result, MessageID.
 *   Per user: 531 unknown, 532 blocked, 533 not logged in, else a NewMessage is queued for it. Per
 *   group: 800 unknown, 808 sender not joined, else a NewMessage for every other joined member.
 * MessageDelivered: MessageID -> Status 200.
 * Search-Request: SearchPairList(SearchElement, SearchString)*, [SearchLimit, default 50] ->
 *   Search-Response: Result, SearchID, SearchFindings (total), CompletionFlag T|F, SearchIndex
 *   (index after the last one returned), [SearchResult(UserList(User(UserID)*) | GroupList(GroupID*))].
 *   Every pair must match, as a case-insensitive substring. Users: USER_ID, USER_FIRST_NAME,
 *   USER_LAST_NAME, USER_ALIAS (the PresenceValue of the user's Alias), USER_MOBILE_NUMBER,
 *   USER_EMAIL_ADDRESS (no data: only "" matches), USER_ONLINE_STATUS (T|F). Rooms (only
 *   Searchable ones): GROUP_ID, GROUP_NAME, GROUP_TOPIC; GROUP_NAME "" = the public room list.
 *   Mixed or unknown elements: 402. More: Search-Request with SearchID, SearchIndex, [SearchLimit]
 *   (424 unknown SearchID). StopSearch-Request: SearchID -> Status (424 unknown).
 * CreateGroup-Request: GroupID, [GroupProperties(Property(Name Name|Topic|Searchable, Value)*)],
 *   [WelcomeNote(ContentData)], [JoinGroup T], [ScreenName(SName)] -> Status (801 exists).
 *   Name defaults to the part of the GroupID after the last '/' (or ':'); Searchable defaults to T.
 * JoinGroup-Request: GroupID, [ScreenName(SName), default my id], [JoinedRequest T]
 *   -> JoinGroup-Response: [Joined(UserMapList(UserMapping(UserID, SName)*)) when JoinedRequest T],
 *      [WelcomeNote(ContentType, ContentData)]; errors as Status 800, 807, 811. The other members
 *      get GroupChangeNotice Joined.
 * LeaveGroup-Request: GroupID -> LeaveGroup-Response: Result, GroupID (errors as Status 800, 808).
 *   The other members get GroupChangeNotice Left.
 * GetJoinedUsers-Request: GroupID -> GetJoinedUsers-Response: UserMapList (error Status 800).
 * GetGroupProps-Request: GroupID -> GetGroupProps-Response: GroupProperties(Property Name, Topic,
 *   Searchable, ActiveUsers) (error Status 800).
 * Invite-Request: InviteID, InviteType (default GR), [GroupID], Recipient(User(UserID)*),
 *   [InviteNote], [ScreenName] -> Status (800 unknown group for GR; per user 531, 532, 533);
 *   each reachable user gets an InviteUser-Request.
 * InviteUser-Response: InviteID, Acceptance T|F, [ResponseNote] -> Status (423 unknown invitation
 *   or not mine); the inviter gets an Invite-Response. Accepting does not join: send JoinGroup.
 * Anything else -> Status 405.
 *
 * Driving a second user by hand (here bob, with the server on port 8080):
 *   curl -s --data-binary '<Login-Request><UserID>bob</UserID><Password>secret2</Password>
 *     </Login-Request>' http://127.0.0.1:8080/wv            (the reply holds <SessionID>S</SessionID>)
 *   curl -s --data-binary '<SendMessage-Request><MessageInfo><Recipient><User><UserID>alice</UserID>
 *     </User></Recipient></MessageInfo><ContentData>Hello</ContentData></SendMessage-Request>'
 *     'http://127.0.0.1:8080/wv?session=S'
 *   curl -s --data-binary '<Polling-Request/>' 'http://127.0.0.1:8080/wv?session=S'
 * (each --data-binary value on one line). The same requests in full envelopes work too.
 */
public final class WvServer {
    private static final String TRC = "http://www.openmobilealliance.org/DTD/WV-TRC1.2";
    private static final String PA = "http://www.openmobilealliance.org/DTD/WV-PA1.2";
    private static final Map<Integer, String> TEXTS = Map.ofEntries(Map.entry(200, "Successful"),
            Map.entry(201, "Partially successful"), Map.entry(402, "Bad parameter"),
            Map.entry(405, "Service not supported"), Map.entry(409, "Invalid password"),
            Map.entry(423, "Invalid InviteID"), Map.entry(424, "Invalid SearchID"),
            Map.entry(531, "Unknown user"), Map.entry(532, "Recipient blocked the sender"),
            Map.entry(533, "Recipient not logged in"), Map.entry(600, "Session expired"),
            Map.entry(601, "Forced logout"), Map.entry(604, "Invalid session"),
            Map.entry(700, "Contact list does not exist"), Map.entry(701, "Contact list already exists"),
            Map.entry(800, "Group does not exist"), Map.entry(801, "Group already exists"),
            Map.entry(807, "Group already joined"), Map.entry(808, "Group not joined"),
            Map.entry(811, "Screen name already in use"));
    private static final Pattern CODE = Pattern.compile("<Code>(\\d+)</Code>");

    private static final class Account {
        final String id, password, first, last, mobile;
        String alias = "", defaultList;
        final Map<String, ContactList> lists = new LinkedHashMap<>();
        final Map<String, String> presence = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>(), allowed = new HashSet<>(), asking = new LinkedHashSet<>();
        Session session;

        Account(String[] f) {
            id = key(f[0]);
            password = f.length > 1 ? f[1] : "";
            first = f.length > 2 ? f[2] : "";
            last = f.length > 3 ? f[3] : "";
            mobile = f.length > 4 ? f[4] : "";
        }
    }

    private static final class ContactList {
        final String id;
        String name;
        final Map<String, String> nicks = new LinkedHashMap<>();

        ContactList(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Account account;
        final List<String> queue = new ArrayList<>();
        final Map<String, Search> searches = new HashMap<>();
        long lastSeen = System.currentTimeMillis();
        int ttl;

        Session(Account account, int ttl) {
            this.account = account;
            this.ttl = ttl;
        }
    }

    private record Search(String kind, List<String> items) {
    }

    private static final class Room {
        final String id;
        final String owner;
        String name, topic = "", welcome;
        boolean searchable = true;
        final Map<String, String> joined = new LinkedHashMap<>();

        Room(String id, String owner) {
            this.id = id;
            this.owner = owner;
            name = id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf(':')) + 1);
        }
    }

    private record Invite(String id, String type, String group, String note, Account from, Set<String> to) {
    }

    /** Counts every result of one request with its per-item failures. */
    /** The signed-in account of a recipient User that has not blocked the sender, else null with its
     *  refusal (531 unknown, 532 blocked, 533 not logged in) recorded in r. */
    private Account reachable(Element user, Account sender, Results r) {
        String uid = text(user, "UserID");
        Account c = accounts.get(key(uid));
        int code = c == null ? 531 : c.blocked.contains(sender.id) ? 532 : c.session == null ? 533 : 200;
        if (code != 200) {
            r.fail(code, el("UserID", uid));
            return null;
        }
        return c;
    }

    private static final class Results {
        int ok, failed;
        final StringBuilder details = new StringBuilder();

        void fail(int code, String item) {
            if (failed == 0) {
                failed = code;
            }
            details.append("<DetailedResult><Code>").append(code).append("</Code><Description>")
                    .append(TEXTS.get(code)).append("</Description>").append(item).append("</DetailedResult>");
        }

        String xml() {
            int code = failed == 0 ? 200 : ok > 0 ? 201 : failed;
            return "<Result><Code>" + code + "</Code><Description>" + TEXTS.get(code) + "</Description>"
                    + details + "</Result>";
        }
    }

    private final HttpServer http;
    private final boolean verbose;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> closed = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, String> pictureTypes = new HashMap<>();
    private final Set<String> unpaid = new HashSet<>();
    private long serial = 100000;

    private WvServer(int port, String users, String roomNames, String unpaid, boolean verbose) throws IOException {
        this.verbose = verbose;
        for (String u : unpaid.split(",")) {
            this.unpaid.add(key(u));
        }
        for (String u : users.split(",")) {
            if (!u.isBlank()) {
                Account a = new Account(u.trim().split(":", -1));
                a.defaultList = "wv:" + a.id + "/~pep1.0_privatelist";
                a.lists.put(gkey(a.defaultList), new ContactList(a.defaultList, "Contacts"));
                setPresence(a, "OnlineStatus", "F");
                setPresence(a, "UserAvailability", "NOT_AVAILABLE");
                accounts.put(a.id, a);
            }
        }
        for (String r : roomNames.split(",")) {
            if (!r.isBlank()) {
                rooms.put(gkey(r.trim()), new Room("wv:" + r.trim(), null));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static WvServer start(int port, String users) throws IOException {
        return start(port, users, "");
    }

    public static WvServer start(int port, String users, String unpaid) throws IOException {
        return new WvServer(port, users, "", unpaid, false);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String users = "", roomNames = "", unpaid = "";
        boolean verbose = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--users" -> users = args[++i];
                case "--rooms" -> roomNames = args[++i];
                case "--unpaid" -> unpaid = args[++i];
                case "--verbose" -> verbose = true;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        WvServer s = new WvServer(port, users, roomNames, unpaid, verbose);
        System.out.println("WV-CSP stand-in listening on http://127.0.0.1:" + s.getPort() + "/wv");
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/pictures/")) {
                picture(ex, method, path, body);
            } else if (method.equals("POST")) {
                wv(ex, body);
            } else {
                send(ex, 404, "text/plain", new byte[0], method + " " + path);
            }
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] data, String log) throws IOException {
        if (verbose) {
            System.err.println(log + " -> HTTP " + status);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void picture(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String log = method + " " + path;
        if (method.equals("POST")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] cred = auth == null || !auth.startsWith("Basic ") ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            Account a = cred.length == 2 ? accounts.get(key(cred[0])) : null;
            if (a == null || !a.password.equals(cred[1])) {
                send(ex, 401, "text/plain", new byte[0], log);
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            pictures.put(path, body);
            pictureTypes.put(path, type == null ? "application/octet-stream" : type);
            String url = "http://127.0.0.1:" + getPort() + path;
            ex.getResponseHeaders().set("Location", url);
            send(ex, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8), log + " " + body.length + " bytes by " + a.id);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] data = pictures.get(path);
            if (data == null) {
                send(ex, 404, "text/plain", new byte[0], log);
            } else {
                send(ex, 200, pictureTypes.get(path), data, log);
            }
        } else {
            send(ex, 405, "text/plain", new byte[0], log);
        }
    }

    // ---- WV-CSP messages ----

    private void wv(HttpExchange ex, byte[] body) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), "POST not XML");
            return;
        }
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) {
            if (now - s.lastSeen > s.ttl * 1000L) {
                close(s, 600);
            }
        }
        StringBuilder out = new StringBuilder(), log = new StringBuilder("POST");
        String sid;
        if (root.getTagName().equals("WV-CSP-Message")) {
            Element session = child(root, "Session");
            sid = text(child(session, "SessionDescriptor"), "SessionID");
            for (Element t : children(session, "Transaction")) {
                Element td = child(t, "TransactionDescriptor");
                Element content = child(t, "TransactionContent");
                Element primitive = child(content, null);
                if (primitive != null && !"Response".equals(text(td, "TransactionMode"))) {
                    transaction(out, log, sid, text(td, "TransactionID"), primitive);
                } else if (primitive != null) {
                    log.append(" (answer ").append(primitive.getTagName()).append(')');
                }
            }
        } else {
            String q = ex.getRequestURI().getRawQuery();
            sid = q != null && q.startsWith("session=") ? q.substring(8) : null;
            transaction(out, log, sid, "1", root);
        }
        if (out.length() == 0) {
            send(ex, 200, "application/vnd.wv.csp.xml", new byte[0], log.toString());
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WV-CSP-Message xmlns=\""
                + "http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session><SessionDescriptor>"
                + (sid == null ? "<SessionType>Outband</SessionType>"
                        : "<SessionType>Inband</SessionType>" + el("SessionID", sid))
                + "</SessionDescriptor>" + out + "</Session></WV-CSP-Message>";
        send(ex, 200, "application/vnd.wv.csp.xml", xml.getBytes(StandardCharsets.UTF_8), log.toString());
    }

    private static String transaction(String mode, String id, String content) {
        return "<Transaction><TransactionDescriptor><TransactionMode>" + mode + "</TransactionMode>"
                + el("TransactionID", id) + "</TransactionDescriptor><TransactionContent xmlns=\"" + TRC
                + "\">" + content + "</TransactionContent></Transaction>";
    }

    private void transaction(StringBuilder out, StringBuilder log, String sid, String tid, Element p) {
        String name = p.getTagName(), content;
        Session s = sid == null ? null : sessions.get(sid);
        log.append(' ').append(s != null ? s.account.id : name.equals("Login-Request") ? key(text(p, "UserID")) : "-")
                .append(' ').append(name);
        if (name.equals("Login-Request")) {
            content = login(p);
        } else if (s == null && name.equals("Polling-Request") && closed.containsKey(sid)) {
            s = closed.remove(sid);
            for (String q : s.queue) {
                out.append(transaction("Request", String.valueOf(++serial), q));
            }
            log.append(" = closed session, Disconnect");
            return;
        } else if (s == null) {
            content = status(604);
        } else if (name.equals("Polling-Request")) {
            s.lastSeen = System.currentTimeMillis();
            log.append(" = ").append(s.queue.size()).append(" queued");
            if (s.queue.isEmpty()) {
                out.append(transaction("Response", tid, status(200)));
            }
            for (String q : s.queue) {
                out.append(transaction("Request", String.valueOf(++serial), q));
            }
            s.queue.clear();
            return;
        } else {
            s.lastSeen = System.currentTimeMillis();
            content = primitive(s, s.account, name, p);
        }
        Matcher m = CODE.matcher(content);
        log.append(" = ").append(m.find() ? m.group(1) : "ok");
        out.append(transaction("Response", tid, content));
    }

    private String primitive(Session s, Account a, String name, Element p) {
        switch (name) {
            case "Logout-Request":
                close(s, 0);
                return "<Disconnect>" + result(200) + "</Disconnect>";
            case "KeepAlive-Request":
                s.ttl = number(text(p, "KeepAliveTime"), s.ttl);
                return "<KeepAlive-Response>" + result(200) + el("KeepAliveTime", s.ttl) + "</KeepAlive-Response>";
            case "ClientCapability-Request": {
                StringBuilder agreed = new StringBuilder();
                for (Element c : children(child(p, "CapabilityList"), null)) {
                    if (!Set.of("SupportedCIRMethod", "TCPAddress", "TCPPort", "UDPPort").contains(c.getTagName())) {
                        agreed.append(xml(c));
                    }
                }
                return "<ClientCapability-Response>" + xml(child(p, "ClientID")) + "<AgreedCapabilityList>"
                        + agreed + "</AgreedCapabilityList></ClientCapability-Response>";
            }
            case "Service-Request":
                return "<Service-Response>" + xml(child(p, "ClientID")) + xml(child(p, "Functions")) + "</Service-Response>";
            case "GetList-Request": {
                StringBuilder r = new StringBuilder("<GetList-Response>");
                for (ContactList l : a.lists.values()) {
                    r.append(el("ContactList", l.id));
                }
                return r + el("DefaultContactList", a.defaultList) + "</GetList-Response>";
            }
            case "CreateList-Request":
                return createList(a, p);
            case "ListManage-Request":
                return listManage(a, p);
            case "UpdatePresence-Request":
                for (Element c : children(child(p, "PresenceSubList"), null)) {
                    a.presence.put(c.getTagName(), xml(c));
                    if (c.getTagName().equals("Alias")) {
                        a.alias = text(c, "PresenceValue");
                    }
                }
                notifyWatchers(a);
                return status(200);
            case "GetPresence-Request":
                return getPresence(a, p);
            case "SubscribePresence-Request": {
                Results r = new Results();
                for (Account t : targets(a, p, r)) {
                    ask(a, t);
                    if (visible(a, t)) {
                        s.queue.add("<PresenceNotification-Request>" + presence(t, null) + "</PresenceNotification-Request>");
                    }
                }
                return "<Status>" + r.xml() + "</Status>";
            }
            case "PresenceAuth-User": {
                Account u = accounts.get(key(text(p, "UserID")));
                if (u == null) {
                    return status(531);
                }
                a.asking.remove(u.id);
                if ("T".equals(text(p, "Acceptance"))) {
                    a.allowed.add(u.id);
                    if (u.session != null && visible(u, a)) {
                        u.session.queue.add("<PresenceNotification-Request>" + presence(a, null) + "</PresenceNotification-Request>");
                    }
                } else {
                    a.allowed.remove(u.id);
                }
                return status(200);
            }
            case "BlockEntity-Request": {
                Results r = new Results();
                Element list = child(p, "BlockList");
                for (String uid : texts(child(list, "AddList"), "UserID")) {
                    Account u = accounts.get(key(uid));
                    if (u == null) {
                        r.fail(531, el("UserID", uid));
                    } else {
                        a.blocked.add(u.id);
                        a.asking.remove(u.id);
                        r.ok++;
                    }
                }
                for (String uid : texts(child(list, "RemoveList"), "UserID")) {
                    a.blocked.remove(key(uid));
                    r.ok++;
                }
                return "<Status>" + r.xml() + "</Status>";
            }
            case "GetBlockedList-Request": {
                StringBuilder r = new StringBuilder("<GetBlockedList-Response><BlockList><InUse>T</InUse><EntityList>");
                for (String b : a.blocked) {
                    r.append(el("UserID", "wv:" + b));
                }
                return r + "</EntityList></BlockList></GetBlockedList-Response>";
            }
            case "SendMessage-Request":
                return sendMessage(a, p);
            case "MessageDelivered":
                return status(200);
            case "Search-Request":
                return search(s, p);
            case "StopSearch-Request":
                return status(s.searches.remove(text(p, "SearchID")) == null ? 424 : 200);
            case "CreateGroup-Request":
                return createGroup(a, p);
            case "JoinGroup-Request":
                return joinGroup(a, p);
            case "LeaveGroup-Request": {
                Room room = rooms.get(gkey(text(p, "GroupID")));
                if (room == null || !room.joined.containsKey(a.id)) {
                    return status(room == null ? 800 : 808);
                }
                leave(room, a);
                return "<LeaveGroup-Response>" + result(200) + el("GroupID", room.id) + "</LeaveGroup-Response>";
            }
            case "GetJoinedUsers-Request": {
                Room room = rooms.get(gkey(text(p, "GroupID")));
                return room == null ? status(800) : "<GetJoinedUsers-Response>" + userMap(room.joined) + "</GetJoinedUsers-Response>";
            }
            case "GetGroupProps-Request": {
                Room room = rooms.get(gkey(text(p, "GroupID")));
                return room == null ? status(800) : "<GetGroupProps-Response><GroupProperties>" + property("Name", room.name)
                        + property("Topic", room.topic) + property("Searchable", room.searchable ? "T" : "F")
                        + property("ActiveUsers", String.valueOf(room.joined.size())) + "</GroupProperties></GetGroupProps-Response>";
            }
            case "Invite-Request":
                return invite(a, p);
            case "InviteUser-Response": {
                Invite inv = invites.get(text(p, "InviteID"));
                if (inv == null || !inv.to().remove(a.id)) {
                    return status(423);
                }
                if (inv.to().isEmpty()) {
                    invites.remove(inv.id());
                }
                if (inv.from().session != null) {
                    String note = text(p, "ResponseNote");
                    inv.from().session.queue.add("<Invite-Response>" + el("InviteID", inv.id())
                            + el("Acceptance", "T".equals(text(p, "Acceptance")) ? "T" : "F")
                            + (note == null ? "" : el("ResponseNote", note)) + "<Sender>" + user(a.id) + "</Sender></Invite-Response>");
                }
                return status(200);
            }
            default:
                return status(405);
        }
    }

    // ---- sessions and presence ----

    private String login(Element p) {
        Account a = accounts.get(key(text(p, "UserID")));
        String client = xml(child(p, "ClientID"));
        int code = a == null ? 531 : !a.password.equals(text(p, "Password")) ? 409 : unpaid.contains(a.id) ? 402 : 200;
        if (code == 402) {
            return "<Login-Response>" + client + "<Result><Code>402</Code><Description>Payment required</Description></Result></Login-Response>";
        }
        if (code != 200) {
            return "<Login-Response>" + client + result(code) + "</Login-Response>";
        }
        if (a.session != null) {
            close(a.session, 601);
        }
        Session s = new Session(a, number(text(p, "TimeToLive"), 1800));
        sessions.put(s.id, s);
        a.session = s;
        setPresence(a, "OnlineStatus", "T");
        setPresence(a, "UserAvailability", "AVAILABLE");
        notifyWatchers(a);
        for (String u : a.asking) {
            s.queue.add("<PresenceAuth-Request>" + el("UserID", "wv:" + u) + "</PresenceAuth-Request>");
        }
        return "<Login-Response>" + client + result(200) + el("SessionID", s.id) + el("KeepAliveTime", s.ttl)
                + "<CapabilityRequest>F</CapabilityRequest></Login-Response>";
    }

    /** Ends a session; code 0 is a logout, else the session keeps a Disconnect for its next poll. */
    private void close(Session s, int code) {
        sessions.remove(s.id);
        Account a = s.account;
        a.session = null;
        for (Room room : rooms.values()) {
            if (room.joined.containsKey(a.id)) {
                leave(room, a);
            }
        }
        setPresence(a, "OnlineStatus", "F");
        setPresence(a, "UserAvailability", "NOT_AVAILABLE");
        notifyWatchers(a);
        if (code != 0) {
            s.queue.clear();
            s.queue.add("<Disconnect>" + result(code) + "</Disconnect>");
            closed.put(s.id, s);
        }
    }

    private static void setPresence(Account a, String name, String value) {
        a.presence.put(name, "<" + name + "><Qualifier>T</Qualifier>" + el("PresenceValue", value) + "</" + name + ">");
    }

    private static boolean visible(Account viewer, Account a) {
        return viewer == a || a.allowed.contains(viewer.id) && !a.blocked.contains(viewer.id);
    }

    private static boolean hasContact(Account a, String id) {
        for (ContactList l : a.lists.values()) {
            if (l.nicks.containsKey(id)) {
                return true;
            }
        }
        return false;
    }

    private void notifyWatchers(Account a) {
        for (Account w : accounts.values()) {
            if (w != a && w.session != null && hasContact(w, a.id) && visible(w, a)) {
                w.session.queue.add("<PresenceNotification-Request>" + presence(a, null) + "</PresenceNotification-Request>");
            }
        }
    }

    private static String presence(Account a, Set<String> wanted) {
        StringBuilder r = new StringBuilder("<Presence>" + el("UserID", "wv:" + a.id) + "<PresenceSubList xmlns=\"" + PA + "\">");
        for (Map.Entry<String, String> e : a.presence.entrySet()) {
            if (wanted == null || wanted.contains(e.getKey())) {
                r.append(e.getValue());
            }
        }
        return r + "</PresenceSubList></Presence>";
    }

    /** Asks c to let a see its presence, unless c already allows it, blocks it, or was asked. */
    private void ask(Account a, Account c) {
        if (c != a && !c.allowed.contains(a.id) && !c.blocked.contains(a.id) && c.asking.add(a.id) && c.session != null) {
            c.session.queue.add("<PresenceAuth-Request>" + el("UserID", "wv:" + a.id) + "</PresenceAuth-Request>");
        }
    }

    /** The users named by User/UserID and ContactList children of p, failures counted in r. */
    private List<Account> targets(Account a, Element p, Results r) {
        List<Account> list = new ArrayList<>();
        for (Element u : children(p, "User")) {
            String uid = text(u, "UserID");
            Account t = accounts.get(key(uid));
            if (t == null) {
                r.fail(531, el("UserID", uid));
            } else {
                list.add(t);
                r.ok++;
            }
        }
        for (String id : texts(p, "ContactList")) {
            ContactList l = a.lists.get(gkey(id));
            if (l == null) {
                r.fail(700, el("ContactList", id));
            } else {
                for (String c : l.nicks.keySet()) {
                    list.add(accounts.get(c));
                }
                r.ok++;
            }
        }
        return list;
    }

    private String getPresence(Account a, Element p) {
        Set<String> wanted = new HashSet<>();
        for (Element c : children(child(p, "PresenceSubList"), null)) {
            wanted.add(c.getTagName());
        }
        Results r = new Results();
        StringBuilder found = new StringBuilder();
        for (Account t : targets(a, p, r)) {
            found.append(visible(a, t) ? presence(t, wanted.isEmpty() ? null : wanted)
                    : "<Presence>" + el("UserID", "wv:" + t.id) + "</Presence>");
        }
        return "<GetPresence-Response>" + r.xml() + found + "</GetPresence-Response>";
    }

    // ---- contact lists ----

    /** Adds or renames the NickName entries of nickList in l. */
    private void addNicks(Account a, ContactList l, Element nickList, Results r) {
        for (Element n : children(nickList, "NickName")) {
            String uid = text(n, "UserID"), name = text(n, "Name");
            Account c = accounts.get(key(uid));
            if (c == null) {
                r.fail(531, el("UserID", uid));
                continue;
            }
            boolean added = !l.nicks.containsKey(c.id);
            l.nicks.put(c.id, name != null ? name : added ? (c.alias.isEmpty() ? c.id : c.alias) : l.nicks.get(c.id));
            r.ok++;
            if (added) {
                ask(a, c);
                if (visible(a, c) && a.session != null) {
                    a.session.queue.add("<PresenceNotification-Request>" + presence(c, null) + "</PresenceNotification-Request>");
                }
            }
        }
    }

    private static void listProperties(Account a, ContactList l, Element props) {
        for (Element prop : children(props, "Property")) {
            String name = text(prop, "Name"), value = text(prop, "Value");
            if ("DisplayName".equals(name) && value != null) {
                l.name = value;
            } else if ("Default".equals(name) && "T".equals(value)) {
                a.defaultList = l.id;
            }
        }
    }

    private String createList(Account a, Element p) {
        String id = text(p, "ContactList");
        if (id == null) {
            return status(402);
        }
        if (a.lists.containsKey(gkey(id))) {
            return status(701);
        }
        ContactList l = new ContactList(id, id.substring(id.lastIndexOf('/') + 1));
        a.lists.put(gkey(id), l);
        listProperties(a, l, child(p, "ContactListProperties"));
        Results r = new Results();
        addNicks(a, l, child(p, "NickList"), r);
        return "<Status>" + r.xml() + "</Status>";
    }

    private String listManage(Account a, Element p) {
        String id = text(p, "ContactList");
        ContactList l = id == null ? null : a.lists.get(gkey(id));
        if (l == null) {
            return "<ListManage-Response>" + result(700) + "</ListManage-Response>";
        }
        Results r = new Results();
        addNicks(a, l, child(p, "AddNickList"), r);
        for (String uid : texts(child(p, "RemoveNickList"), "UserID")) {
            l.nicks.remove(key(uid));
            r.ok++;
        }
        listProperties(a, l, child(p, "ContactListProperties"));
        StringBuilder out = new StringBuilder("<ListManage-Response>" + r.xml());
        if ("T".equals(text(p, "ReceiveList"))) {
            out.append("<NickList>");
            for (Map.Entry<String, String> n : l.nicks.entrySet()) {
                out.append("<NickName>").append(el("Name", n.getValue())).append(el("UserID", "wv:" + n.getKey())).append("</NickName>");
            }
            out.append("</NickList><ContactListProperties>").append(property("DisplayName", l.name))
                    .append(property("Default", l.id.equals(a.defaultList) ? "T" : "F")).append("</ContactListProperties>");
        }
        return out + "</ListManage-Response>";
    }

    // ---- messages, search ----

    private String sendMessage(Account a, Element p) {
        Element info = child(p, "MessageInfo"), to = child(info, "Recipient"), data = child(p, "ContentData");
        String type = text(info, "ContentType"), encoding = text(info, "ContentEncoding");
        String body = data == null ? "" : data.getTextContent();
        String id = "m" + ++serial;
        String head = "<NewMessage>" + el("MessageID", id) + "<MessageInfo>" + el("ContentType", type == null ? "text/plain" : type)
                + el("ContentSize", body.getBytes(StandardCharsets.UTF_8).length)
                + (encoding == null ? "" : el("ContentEncoding", encoding));
        String tail = el("DateTime", now()) + "</MessageInfo>" + el("ContentData", body) + "</NewMessage>";
        Results r = new Results();
        for (Element u : children(to, "User")) {
            Account c = reachable(u, a, r);
            if (c == null) {
                continue;
            }
            c.session.queue.add(head + "<Recipient>" + user(c.id) + "</Recipient><Sender>" + user(a.id) + "</Sender>" + tail);
            r.ok++;
        }
        for (Element g : children(to, "Group")) {
            String gid = text(g, "GroupID");
            Room room = rooms.get(gkey(gid));
            if (room == null || !room.joined.containsKey(a.id)) {
                r.fail(room == null ? 800 : 808, el("GroupID", gid));
                continue;
            }
            String group = el("GroupID", room.id);
            String msg = head + "<Recipient><Group>" + group + "</Group></Recipient><Sender><Group><ScreenName>"
                    + el("SName", room.joined.get(a.id)) + group + "</ScreenName></Group></Sender>" + tail;
            for (String m : room.joined.keySet()) {
                if (!m.equals(a.id)) {
                    accounts.get(m).session.queue.add(msg);
                }
            }
            r.ok++;
        }
        if (r.ok == 0 && r.failed == 0) {
            return status(402);
        }
        return "<SendMessage-Response>" + r.xml() + el("MessageID", id) + "</SendMessage-Response>";
    }

    private String search(Session s, Element p) {
        String id = text(p, "SearchID");
        Search found;
        if (id != null) {
            found = s.searches.get(id);
            if (found == null) {
                return status(424);
            }
        } else {
            Map<String, String> pairs = new LinkedHashMap<>();
            for (Element pair : children(p, "SearchPairList")) {
                String v = text(pair, "SearchString");
                pairs.put(String.valueOf(text(pair, "SearchElement")), v == null ? "" : v.toLowerCase());
            }
            found = search(pairs);
            if (found == null) {
                return status(402);
            }
            id = String.valueOf(++serial);
            s.searches.put(id, found);
        }
        List<String> items = found.items();
        int from = Math.min(number(text(p, "SearchIndex"), 0), items.size());
        int to = Math.min(items.size(), from + number(text(p, "SearchLimit"), 50));
        StringBuilder out = new StringBuilder("<Search-Response>" + result(200) + el("SearchID", id)
                + el("SearchFindings", items.size()) + el("CompletionFlag", to == items.size() ? "T" : "F") + el("SearchIndex", to));
        if (to > from) {
            out.append("<SearchResult><").append(found.kind()).append('>');
            items.subList(from, to).forEach(out::append);
            out.append("</").append(found.kind()).append("></SearchResult>");
        }
        return out + "</Search-Response>";
    }

    /** Users or rooms matching every pair, or null for no, mixed or unknown search elements. */
    private Search search(Map<String, String> pairs) {
        if (pairs.isEmpty()) {
            return null;
        }
        boolean users = pairs.keySet().iterator().next().startsWith("USER_");
        List<String> items = new ArrayList<>();
        for (Account a : users ? accounts.values() : List.<Account>of()) {
            boolean all = true;
            for (Map.Entry<String, String> e : pairs.entrySet()) {
                String field = switch (e.getKey()) {
                    case "USER_ID" -> a.id;
                    case "USER_FIRST_NAME" -> a.first;
                    case "USER_LAST_NAME" -> a.last;
                    case "USER_ALIAS" -> a.alias;
                    case "USER_MOBILE_NUMBER" -> a.mobile;
                    case "USER_EMAIL_ADDRESS" -> "";
                    case "USER_ONLINE_STATUS" -> a.session != null ? "t" : "f";
                    default -> null;
                };
                if (field == null) {
                    return null;
                }
                all &= field.toLowerCase().contains(e.getValue());
            }
            if (all) {
                items.add("<User>" + el("UserID", "wv:" + a.id) + "</User>");
            }
        }
        for (Room room : users ? List.<Room>of() : rooms.values()) {
            boolean all = true;
            for (Map.Entry<String, String> e : pairs.entrySet()) {
                String field = switch (e.getKey()) {
                    case "GROUP_ID" -> room.id;
                    case "GROUP_NAME" -> room.name;
                    case "GROUP_TOPIC" -> room.topic;
                    default -> null;
                };
                if (field == null) {
                    return null;
                }
                all &= field.toLowerCase().contains(e.getValue());
            }
            if (all && room.searchable) {
                items.add(el("GroupID", room.id));
            }
        }
        return new Search(users ? "UserList" : "GroupList", items);
    }

    // ---- rooms and invitations ----

    private String createGroup(Account a, Element p) {
        String id = text(p, "GroupID");
        if (id == null) {
            return status(402);
        }
        if (rooms.containsKey(gkey(id))) {
            return status(801);
        }
        Room room = new Room(id, a.id);
        for (Element prop : children(child(p, "GroupProperties"), "Property")) {
            String name = String.valueOf(text(prop, "Name")), value = text(prop, "Value");
            if (value != null && name.equals("Name")) {
                room.name = value;
            } else if (value != null && name.equals("Topic")) {
                room.topic = value;
            } else if (name.equals("Searchable")) {
                room.searchable = !"F".equals(value);
            }
        }
        room.welcome = text(child(p, "WelcomeNote"), "ContentData");
        rooms.put(gkey(id), room);
        if ("T".equals(text(p, "JoinGroup"))) {
            join(room, a, text(child(p, "ScreenName"), "SName"));
        }
        return status(200);
    }

    /** Joins a to room under the screen name; returns 200, 807 or 811. */
    private int join(Room room, Account a, String sname) {
        String name = sname == null || sname.isEmpty() ? a.id : sname;
        if (room.joined.containsKey(a.id)) {
            return 807;
        }
        for (String n : room.joined.values()) {
            if (n.equalsIgnoreCase(name)) {
                return 811;
            }
        }
        groupNotice(room, "Joined", a.id, name);
        room.joined.put(a.id, name);
        return 200;
    }

    private String joinGroup(Account a, Element p) {
        Room room = rooms.get(gkey(text(p, "GroupID")));
        int code = room == null ? 800 : join(room, a, text(child(p, "ScreenName"), "SName"));
        if (code != 200) {
            return status(code);
        }
        return "<JoinGroup-Response>" + ("T".equals(text(p, "JoinedRequest")) ? "<Joined>" + userMap(room.joined) + "</Joined>" : "")
                + (room.welcome == null ? "" : "<WelcomeNote><ContentType>text/plain</ContentType>"
                        + el("ContentData", room.welcome) + "</WelcomeNote>") + "</JoinGroup-Response>";
    }

    private void leave(Room room, Account a) {
        String name = room.joined.remove(a.id);
        groupNotice(room, "Left", a.id, name);
    }

    private void groupNotice(Room room, String change, String id, String name) {
        String notice = "<GroupChangeNotice>" + el("GroupID", room.id) + "<" + change + ">" + userMap(Map.of(id, name))
                + "</" + change + "></GroupChangeNotice>";
        for (String m : room.joined.keySet()) {
            if (!m.equals(id)) {
                accounts.get(m).session.queue.add(notice);
            }
        }
    }

    private static String userMap(Map<String, String> joined) {
        StringBuilder r = new StringBuilder("<UserMapList>");
        for (Map.Entry<String, String> e : joined.entrySet()) {
            r.append("<UserMapping>").append(el("UserID", "wv:" + e.getKey())).append(el("SName", e.getValue())).append("</UserMapping>");
        }
        return r + "</UserMapList>";
    }

    private String invite(Account a, Element p) {
        String type = text(p, "InviteType"), gid = text(p, "GroupID"), note = text(p, "InviteNote");
        type = type == null ? "GR" : type;
        Room room = gid == null ? null : rooms.get(gkey(gid));
        if (type.equals("GR") && room == null) {
            return status(800);
        }
        String id = text(p, "InviteID");
        Invite inv = new Invite(id == null ? "i" + ++serial : id, type, room == null ? gid : room.id, note, a, new HashSet<>());
        String request = "<InviteUser-Request>" + el("InviteID", inv.id()) + el("InviteType", type) + "<Sender>" + user(a.id)
                + "</Sender>" + (inv.group() == null ? "" : el("GroupID", inv.group())) + (note == null ? "" : el("InviteNote", note))
                + xml(child(p, "ScreenName")) + "</InviteUser-Request>";
        Results r = new Results();
        for (Element u : children(child(p, "Recipient"), "User")) {
            Account c = reachable(u, a, r);
            if (c == null) {
                continue;
            }
            c.session.queue.add(request);
            inv.to().add(c.id);
            r.ok++;
        }
        if (!inv.to().isEmpty()) {
            invites.put(inv.id(), inv);
        }
        return "<Status>" + r.xml() + "</Status>";
    }

    // ---- XML helpers ----

    private static String key(String userId) {
        String k = userId == null ? "" : userId.trim().toLowerCase();
        k = k.startsWith("wv:") ? k.substring(3) : k;
        return k.indexOf('@') > 0 ? k.substring(0, k.indexOf('@')) : k;
    }

    private static String gkey(String id) {
        String k = id == null ? "" : id.trim().toLowerCase();
        return k.startsWith("wv:") ? k.substring(3) : k;
    }

    private static String result(int code) {
        return "<Result><Code>" + code + "</Code><Description>" + TEXTS.get(code) + "</Description></Result>";
    }

    private static String status(int code) {
        return "<Status>" + result(code) + "</Status>";
    }

    private static String user(String id) {
        return "<User>" + el("UserID", "wv:" + id) + "</User>";
    }

    private static String property(String name, String value) {
        return "<Property>" + el("Name", name) + el("Value", value) + "</Property>";
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Direct child elements of e named name (all when name is null); none when e is null. */
    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && (name == null || c.getTagName().equals(name))) {
                list.add(c);
            }
        }
        return list;
    }

    private static Element child(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Trimmed text of the first child named name, or null. */
    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    private static List<String> texts(Element e, String name) {
        List<String> list = new ArrayList<>();
        for (Element c : children(e, name)) {
            list.add(c.getTextContent().trim());
        }
        return list;
    }

    /** The element as XML text, without xmlns attributes; "" for null. */
    private static String xml(Node n) {
        if (n == null) {
            return "";
        }
        if (!(n instanceof Element e)) {
            return n.getNodeType() == Node.TEXT_NODE ? esc(n.getNodeValue()) : "";
        }
        StringBuilder r = new StringBuilder("<" + e.getTagName());
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node at = e.getAttributes().item(i);
            if (!at.getNodeName().startsWith("xmlns")) {
                r.append(' ').append(at.getNodeName()).append("=\"").append(esc(at.getNodeValue())).append('"');
            }
        }
        r.append('>');
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            r.append(xml(c));
        }
        return r + "</" + e.getTagName() + ">";
    }
}
