package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.field;
import static unnamed.TestDevice.waitFor;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rooms and the user search: alice in the app (account 0), bob driven by hand over HTTP, on the stand-in server. */
public class RoomsTest extends StandInServer {
    private static String bob;

    @BeforeClass
    public static void signIn() throws Exception {
        TestDevice.memoryRecordStore();
        start("alice:secret:Alice:Smith,bob:secret2:Bob:Jones");
        fastPolls();
        openAppAndLoginAlice();
        waitFor(() -> AppContext.getStore(0).isLoaded() && top() instanceof ContactList2);
        bob = login("bob", "secret2");
    }

    private static Hashtable userSearch(String lastName) {
        Hashtable op = new Hashtable();
        op.put("firstName", "");
        op.put("lastName", lastName);
        op.put("displayName", "");
        return op;
    }

    private static void home() {
        AppContext.getInstance().open(0, 5);
        Dialogs.getInstance().dismiss(0);
        AppController.getInstance().hideLayers();
    }

    /** Search users: results replace the progress screen (Back leaves them), and a found user is added. */
    @Test
    public void foundUserIsListedAndAdded() throws Exception {
        home();
        Task.execute(new UserAction(0, 29, userSearch("jones")));
        waitFor(() -> top() instanceof ContactPickerScreen);
        Contact2 found = (Contact2) ((java.util.Vector) field(top(), "results")).elementAt(0);
        Task.execute(new UserAction(0, 99));
        assertTrue(top() instanceof ContactList2);
        Task.execute(new UserAction(0, 17, found));
        waitFor(() -> AppContext.getStore(0).hasContact("bob"));
    }

    /** Search: empty fields and a search without match give their dialogs; Cancel drops the answer of the
     *  running search, so a room search creates no room, and the search after it gives its results. */
    @Test
    public void emptyUnmatchedAndCancelledSearches() throws Exception {
        home();
        AppContext.getInstance().open(0, 28);
        ((SearchForm) top()).onCommand("SEARCH");
        assertTrue(AppController.getInstance().getCurrent() instanceof AlertPanel);
        home();
        Task.execute(new UserAction(0, 29, userSearch("nobody")));
        waitFor(() -> AppController.getInstance().getCurrent() instanceof AlertPanel);
        home();
        TransactionHandler protocol = Connection2.getInstance();
        CountDownLatch handled = new CountDownLatch(1);
        Transport.registerHandler(new TransactionHandler() {
            public void onSuccess(CirRequest request) {
                boolean rooms = "roomsearch".equals(request.getType());
                if (rooms) {
                    new UserAction(0, 36).execute(); // Cancel, pressed before the answer is read
                }
                protocol.onSuccess(request);
                if (rooms) {
                    handled.countDown();
                }
            }

            public void onFailure(CirRequest request) {
                protocol.onFailure(request);
            }

            public void dispatch(CirRequest request) {
                protocol.dispatch(request);
            }
        }, "Protocol");
        Hashtable op = new Hashtable();
        op.put("roomName", "tea");
        op.put("roomTopic", "");
        Task.execute(new UserAction(0, 30, op));
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        Transport.registerHandler(protocol, "Protocol");
        waitFor(() -> top() instanceof ContactList2);
        Task.execute(new UserAction(0, 29, userSearch("jones")));
        waitFor(() -> top() instanceof ContactPickerScreen);
        // the room would have been created before this search was answered
        assertTrue(post("<GetGroupProps-Request><GroupID>wv:alice/tea</GroupID></GetGroupProps-Request>", bob)
                .contains("<Code>800</Code>"));
    }

    /** Rooms: a room made from the room search is joined under an alias; two members talk; unread
     *  while away; the public list shows it; leaving tells the other member. */
    @Test
    public void createdRoomIsJoinedTalkedInAndLeft() throws Exception {
        home();
        Hashtable op = new Hashtable();
        op.put("roomName", "zoo");
        op.put("roomTopic", "");
        Task.execute(new UserAction(0, 30, op));
        // the alias prompt, with the dialog that tells what the alias is for over it
        waitFor(() -> top() instanceof PromptScreen && AppController.getInstance().getCurrent() instanceof AlertPanel);
        Dialogs.getInstance().dismiss(0);
        PromptScreen prompt = (PromptScreen) top();
        ((UsernameItem) field(prompt, "field")).setText("ali");
        prompt.onCommand("OK");
        // shown, so that a message to the room refreshes it
        waitFor(() -> AppController.getInstance().getCurrent() instanceof RoomScreen);
        RoomScreen room = (RoomScreen) top();
        String key = room.getEntry().getId();

        post("<JoinGroup-Request><GroupID>" + key + "</GroupID><ScreenName><SName>bobby</SName></ScreenName></JoinGroup-Request>", bob);
        post("<SendMessage-Request><MessageInfo><Recipient><Group><GroupID>" + key + "</GroupID></Group></Recipient>"
                + "</MessageInfo><ContentData>hi ali</ContentData></SendMessage-Request>", bob);
        waitFor(() -> room.body.getItems().length == 1);
        assertEquals("hi ali", ((MessageItem) room.body.getItems()[0]).getText());
        ((WrappedTextField) field(room, "input")).commitText("hi bobby", true);
        room.onCommand("SEND");
        pollsUntil(bob, "<ContentData>hi bobby</ContentData>");

        Task.execute(new UserAction(0, 99));
        assertTrue(top() instanceof ContactList2);
        post("<SendMessage-Request><MessageInfo><Recipient><Group><GroupID>" + key + "</GroupID></Group></Recipient>"
                + "</MessageInfo><ContentData>still there?</ContentData></SendMessage-Request>", bob);
        waitFor(() -> room.getEntry().hasNewMessages());
        AppContext.getCommunity(0).openEntry(key, false);
        assertFalse(((RoomScreen) top()).getEntry().hasNewMessages());

        home();
        Task.execute(new UserAction(0, 64));
        waitFor(() -> top() instanceof ContactPickerScreen);
        java.util.Vector rooms = (java.util.Vector) field(top(), "results");
        assertTrue(rooms.toString(), rooms.stream().anyMatch(r -> ((ChatRoom) r).getId().equals(key)));

        AppContext.getCommunity(0).openEntry(key, false);
        ((RoomScreen) top()).onCommand("LEAVE");
        pollsUntil(bob, "<Left>");
        waitFor(() -> !room.getEntry().isJoined());
    }

    /** Room invitations: an invitation is accepted (the alias prompt follows) and another one declined. */
    @Test
    public void invitationsAreAcceptedAndDeclined() throws Exception {
        home();
        for (int i = 1; i <= 2; i++) {
            post("<CreateGroup-Request><GroupID>wv:bob/r" + i + "</GroupID><JoinGroup>T</JoinGroup></CreateGroup-Request>", bob);
            post("<Invite-Request><InviteID>i" + i + "</InviteID><GroupID>wv:bob/r" + i + "</GroupID><Recipient><User>"
                    + "<UserID>alice</UserID></User></Recipient></Invite-Request>", bob);
        }
        waitFor(() -> AppContext.getStore(0).getInvitations().size() == 2);
        Hashtable from = new Hashtable();
        from.put("contact", "bob");
        new OnlineScreen(0, from).onCommand("OK");
        pollsUntil(bob, "<Acceptance>T</Acceptance>");
        waitFor(() -> top() instanceof PromptScreen);
        AppContext.getInstance().open(0, 15, from);
        ((OnlineScreen) top()).onCommand("DECLINE");
        pollsUntil(bob, "<Acceptance>F</Acceptance>");
        assertEquals(0, AppContext.getStore(0).getInvitations().size());
        assertFalse(top() instanceof OnlineScreen);
    }

    /** A room the server closed takes its open conversation away, with a notice. */
    @Test
    public void roomClosedByTheServerLeavesItsScreen() throws Exception {
        home();
        ChatRoom room = AppContext.getStore(0).getRoom("wv:gone", true);
        AppContext.getInstance().open(0, 36, new Hashtable() {{ put("ID", room.getId()); }});
        assertTrue(top() instanceof RoomScreen);
        AppContext.getCommunity(0).onRoomClosedByServer(room.getId());
        assertTrue(top() instanceof ContactList2);
        assertTrue(AppController.getInstance().getCurrent() instanceof AlertPanel);
    }
}
