package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import billingserver.BillingServer;
import wvserver.WvServer;

/** The protocol session against the stand-in server, with bob driven by hand over HTTP. */
public class WvSessionTest {
    private static WvServer server;
    private static String url;

    /** A controller that records the session's callbacks. */
    static final class Events extends CommunityController {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        Events(PreferenceStore session) {
            super(0, session);
            session.bindAccount(this);
        }

        String next() throws InterruptedException {
            String e = events.poll(10, TimeUnit.SECONDS);
            return e == null ? "timeout" : e;
        }

        public void onTransactionState(int transaction, int state) {
        }

        public void onLoginDone() {
            events.add("loginDone");
        }

        public void onLoginError(int request) {
            events.add("loginError " + getSession().getSettingAt(request));
        }

        public void onNewMessage(String key) {
            events.add("message " + key);
        }

        public void onLogout() {
            events.add("logout");
        }

        public void onContactListUpdated() {
        }

        public void onContactsPresence(String[] contacts, int count) {
        }

        public void onBlockListDone() {
        }

        public void userDataUpdated() {
        }

        public void onPresenceChanged(int request) {
            events.add("offer " + getSession().getRecordAt(request).isFlagged());
        }

        public void onVisibilityChanged(boolean paid) {
            events.add("paid " + paid);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = WvServer.start(0, "alice:secret,bob:secret2");
        url = "http://127.0.0.1:" + server.getPort() + "/wv";
        System.setProperty("serverURL", url);
        System.setProperty("cirTCPEnabled", "false");
        System.setProperty("coreThreadsSleepingTime", "20");
        System.setProperty("FastPollRate", "100");
        System.setProperty("NormalPollRate", "100");
        BillingFactory.init();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** One primitive posted by hand (the server's shorthand); returns the reply. */
    private static String post(String primitive, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + (session == null ? "" : "?session=" + session)).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(primitive.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String bobLogin() throws Exception {
        Matcher m = Pattern.compile("<SessionID>(\\w+)</SessionID>")
                .matcher(post("<Login-Request><UserID>bob</UserID><Password>secret2</Password></Login-Request>", null));
        assertTrue(m.find());
        return m.group(1);
    }

    private static String toAlice(String bob, String text) throws Exception {
        return post("<SendMessage-Request><MessageInfo><Recipient><User><UserID>alice</UserID></User></Recipient>"
                + "</MessageInfo><ContentData>" + text + "</ContentData></SendMessage-Request>", bob);
    }

    private static Events alice() {
        return new Events(BillingFactory.create(0));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        Events alice = alice();
        PreferenceStore session = alice.getSession();
        session.login("alice", "wrong", 0, false);
        assertEquals("loginError 409", alice.next());
        assertFalse(session.isLoaded());
        session.login("alice", "secret", 0, false);
        assertEquals("loginDone", alice.next());
        assertTrue(session.isLoaded());
        session.getFlagOrdinal(true);
        assertEquals("logout", alice.next());
    }

    @Test
    public void messagesTravelBothWays() throws Exception {
        Events alice = alice();
        PreferenceStore session = alice.getSession();
        session.login("alice", "secret", 0, false);
        assertEquals("loginDone", alice.next());
        String bob = bobLogin();
        assertTrue(session.sendMessage("bob", "hi bob"));
        assertEquals("message bob", alice.next());
        String polled = "";
        for (int i = 0; i < 50 && polled.indexOf("hi bob") == -1; i++) {
            Thread.sleep(100);
            polled = post("<Polling-Request/>", bob);
        }
        assertTrue(polled, polled.indexOf("<ContentData>hi bob</ContentData>") != -1);
        toAlice(bob, "hello alice");
        assertEquals("message bob", alice.next());
        ChatEntry chat = session.getGroupByKey("bob");
        assertEquals("hello alice", ((StoredMessage) chat.messages.lastElement()).getText());
        session.getFlagOrdinal(true);
        assertEquals("logout", alice.next());
    }

    @Test
    public void unpaidBillingRefuses() throws Exception {
        BillingServer billing = BillingServer.start(0);
        System.setProperty("billingURL", "http://127.0.0.1:" + billing.getPort() + "/billing");
        try {
            Events alice = alice();
            alice.getSession().getTotalCount();
            assertEquals("offer true", alice.next());
            alice.getSession().findInVector(new java.util.Vector(), true);
            assertEquals("paid false", alice.next());
        } finally {
            System.clearProperty("billingURL");
            billing.stop();
        }
    }

    @Test
    public void logoutEndsTheServerSession() throws Exception {
        Events alice = alice();
        PreferenceStore session = alice.getSession();
        session.login("alice", "secret", 0, false);
        assertEquals("loginDone", alice.next());
        String bob = bobLogin();
        assertTrue(toAlice(bob, "ping").indexOf("<Code>200</Code>") != -1);
        assertEquals("message bob", alice.next());
        session.getFlagOrdinal(true);
        assertEquals("logout", alice.next());
        assertFalse(session.isLoaded());
        assertTrue(toAlice(bob, "gone?").indexOf("<Code>533</Code>") != -1);
    }
}
