package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The protocol session against the stand-in server, with bob driven by hand over HTTP. */
public class WvSessionTest extends StandInServer {
    @BeforeClass
    public static void startServer() throws Exception {
        start("alice:secret,bob:secret2");
        System.setProperty("coreThreadsSleepingTime", "20");
        fastPolls();
        BillingFactory.init();
    }

    /**
     * The bob parameter is his session id, not his user name.
     */
    private static String toAlice(String bob, String text) throws Exception {
        return post("<SendMessage-Request><MessageInfo><Recipient><User><UserID>alice</UserID></User></Recipient>"
                + "</MessageInfo><ContentData>" + text + "</ContentData></SendMessage-Request>", bob);
    }

    private static RecordingController alice() {
        // Each test gets a fresh controller over account 0's session.
        return new RecordingController(BillingFactory.create(0));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        RecordingController alice = alice();
        PreferenceStore session = alice.getSession();
        session.login("alice", "wrong", 0, false);
        // A wrong password gives loginError with code 409 and leaves the session unloaded; the
        // same session can then log in.
        assertEquals("loginError 409", alice.next(10));
        assertFalse(session.isLoaded());
        session.login("alice", "secret", 0, false);
        assertEquals("loginDone", alice.next(10));
        assertTrue(session.isLoaded());
        session.logout(true);
        assertEquals("logout", alice.next(10));
    }

    @Test
    public void messagesTravelBothWays() throws Exception {
        RecordingController alice = alice();
        PreferenceStore session = alice.getSession();
        alice.loginAlice();
        String bob = login("bob", "secret2");
        // The sent message is also recorded as a "message bob" event.
        assertTrue(session.sendMessage("bob", "hi bob"));
        assertEquals("message bob", alice.next(10));
        // Bob's polls must carry the text within 50 polls.
        pollsUntil(bob, "<ContentData>hi bob</ContentData>");
        toAlice(bob, "hello alice");
        assertEquals("message bob", alice.next(10));
        ChatEntry chat = session.getThread("bob");
        // The incoming text is the last message of bob's thread.
        assertEquals("hello alice", ((StoredMessage) chat.messages.lastElement()).getText());
        session.logout(true);
        assertEquals("logout", alice.next(10));
    }

    /** A server that sends the client on (307): the request is sent again, body and all, to the new place. */
    @Test
    public void requestsFollowARedirect() throws Exception {
        // Port 0 picks a free port; every request gets a 307 that points at the real server.
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", url);
            ex.sendResponseHeaders(307, -1);
            ex.close();
        });
        moved.start();
        System.setProperty("serverURL", "http://127.0.0.1:" + moved.getAddress().getPort() + "/wv");
        System.setProperty("reconnectAttemptsCount", "1"); // no second attempt to hide a lost body
        // The finally block restores the server address and the retry count, so later tests reach
        // the server directly even when this one fails.
        try {
            RecordingController alice = alice();
            // Login and logout both pass through the redirect, so they only complete if each
            // request body is sent again.
            alice.loginAlice();
            alice.getSession().logout(true);
            assertEquals("logout", alice.next(10));
        } finally {
            System.setProperty("serverURL", url);
            System.clearProperty("reconnectAttemptsCount");
            moved.stop(0);
        }
    }
}
