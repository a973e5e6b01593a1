package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/** Contacts of alice's session against the stand-in server; bob and carol are driven over HTTP. */
public class ContactsTest extends StandInServer {
    @BeforeClass
    public static void startServer() throws Exception {
        start("alice:secret,bob:secret2:Bob:Jones:5556789,carol:pw3");
        System.setProperty("coreThreadsSleepingTime", "20");
        fastPolls();
        TestDevice.installWithApp();
    }

    /** Logs the user in and has it add alice to its contacts; returns its session. */
    private static String asksAlice(String user, String password) throws Exception {
        String session = login(user, password);
        post("<ListManage-Request><ContactList>wv:" + user + "/~pep1.0_privatelist</ContactList><AddNickList><NickName>"
                + "<Name>Al</Name><UserID>alice</UserID></NickName></AddNickList></ListManage-Request>", session);
        return session;
    }

    private static RecordingController alice() throws Exception {
        RecordingController alice = new RecordingController(BillingFactory.create(0));
        alice.loginAlice();
        return alice;
    }

    /** Adding by mobile number, blocking and removing, unblocking and adding again: the number finds
     *  its user; a block and remove and an unblock and add give one answer each (a second answer
     *  would come before the next request's); a filter without a match leaves no group header. */
    @Test
    public void addByNumberThenBlockAndRemoveThenUnblockAndAdd() throws Exception {
        RecordingController alice = alice();
        PreferenceStore session = alice.getSession();
        alice.setPendingIndex(session.addContact("5556789", "5556789", null));
        assertEquals("added bob", alice.next(10));
        assertTrue(session.hasContact("bob"));
        assertEquals(2, session.filter("bo", false, true).size());
        assertEquals(0, session.filter("zz", false, true).size());

        alice.setPendingIndex(session.block("bob", true));
        assertEquals("blocked bob true", alice.next(10));
        waitFor(() -> !session.hasContact("bob")); // the remove is answered after the block
        assertTrue(session.isBlocked("bob"));

        alice.setPendingIndex(session.unblock("bob", true));
        assertEquals("unblocked bob true", alice.next(10));
        waitFor(() -> session.hasContact("bob")); // the add is answered after the unblock
        assertFalse(session.isBlocked("bob"));

        session.addContact("0000", "0000", null);
        assertEquals("failed 531", alice.next(10));
        session.logout(true);
    }

    /** Someone asks to add me: the request is a row of the list; accepting it adds the user once
     *  (a second answer would come before the details'); the details get the name and picture
     *  that the user published, and details without a user id are dropped. */
    @Test
    public void acceptedRequestAddsTheUserOnce() throws Exception {
        RecordingController alice = alice();
        PreferenceStore session = alice.getSession();
        String carol = asksAlice("carol", "pw3");
        post("<UpdatePresence-Request><PresenceSubList>" + "<Alias><Qualifier>T</Qualifier><PresenceValue>Caro"
                + "</PresenceValue></Alias><StatusContent><Qualifier>T</Qualifier><DirectContent>" + java.util.Base64
                .getEncoder().encodeToString(ContactsTest.class.getResourceAsStream("/smile.png").readAllBytes())
                + "</DirectContent><ContentType>image/png</ContentType></StatusContent></PresenceSubList>"
                + "</UpdatePresence-Request>", carol);
        assertEquals("asks carol", alice.next(10));
        assertEquals(1, session.countContacts(true, false));
        alice.setPendingIndex(session.answerAuthorization("carol", true));
        assertEquals("added carol", alice.next(10));
        assertTrue(session.hasContact("carol"));
        post("<PresenceAuth-User><UserID>alice</UserID><Acceptance>T</Acceptance></PresenceAuth-User>", carol);
        session.requestProperties("carol", false);
        assertEquals("properties carol", alice.next(10));
        assertEquals("Caro", alice.getContactDisplayName("carol"));
        assertTrue(alice.getAvatarImage("carol") != null);
        java.util.Vector noUser = new java.util.Vector();
        noUser.setSize(8);
        alice.onContactPropertiesReceived(noUser, 0); // details without a user id are dropped
        session.logout(true);
    }

    /** Adding by messenger id with an empty field asks for an ID, with no server error; so does a
     *  contact without a nickname. */
    @Test
    public void emptyIdAsksForOne() throws Exception {
        AppContext.setActiveId(0);
        new PromptScreen(0, PromptScreen.ADD_CONTACT_PROMPT).onCommand("OK");
        assertEquals(Strings.get(0, Strings.EMPTY_ID_ERROR), TestDevice.dialogText());
        Contact2 noName = new Contact2();
        noName.displayName = null;
        new UserAction(0, 17, noName).run();
        assertEquals(Strings.get(0, Strings.EMPTY_ID_ERROR), TestDevice.dialogText());
    }
}
