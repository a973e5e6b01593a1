package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    private static String toAlice(String bob, String text) throws Exception {
        return post("<SendMessage-Request><MessageInfo><Recipient><User><UserID>alice</UserID></User></Recipient>"
                + "</MessageInfo><ContentData>" + text + "</ContentData></SendMessage-Request>", bob);
    }

    private static RecordingController alice() {
        return new RecordingController(BillingFactory.create(0));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        RecordingController alice = alice();
        PreferenceStore session = alice.getSession();
        session.login("alice", "wrong", 0, false);
        assertEquals("loginError 409", alice.next(10));
        assertFalse(session.isLoaded());
        session.login("alice", "secret", 0, false);
        assertEquals("loginDone", alice.next(10));
        assertTrue(session.isLoaded());
        session.getFlagOrdinal(true);
        assertEquals("logout", alice.next(10));
    }

    @Test
    public void messagesTravelBothWays() throws Exception {
        RecordingController alice = alice();
        PreferenceStore session = alice.getSession();
        alice.loginAlice();
        String bob = login("bob", "secret2");
        assertTrue(session.sendMessage("bob", "hi bob"));
        assertEquals("message bob", alice.next(10));
        pollsUntil(bob, "<ContentData>hi bob</ContentData>");
        toAlice(bob, "hello alice");
        assertEquals("message bob", alice.next(10));
        ChatEntry chat = session.getGroupByKey("bob");
        assertEquals("hello alice", ((StoredMessage) chat.messages.lastElement()).getText());
        session.getFlagOrdinal(true);
        assertEquals("logout", alice.next(10));
    }
}
