/*
 * Checks that a room conversation shows only the newest messages, up to the maxMsgsNumber limit.
 * The room and its chat thread both come from account 0's store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Talking in a room: the room conversation shows the room's messages, the newest "maxMsgsNumber" of them. */
public class RoomScreenTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithApp();
    }

    @Test
    public void showsTheNewestMessagesOfTheRoom() {
        // With a limit of 2 and three stored messages, the oldest (one) is dropped, and two and
        // three remain in order.
        System.setProperty("maxMsgsNumber", "2");
        try {
            ChatRoom room = (ChatRoom) AppContext.getStore(0).getRoom("wv:lobby", true);
            ChatEntry chat = AppContext.getStore(0).getThread("wv:lobby");
            chat.messages.addElement(new StoredMessage("bobby", "one", null, 1000L, true, 0, true, null));
            chat.messages.addElement(new StoredMessage("ali", "two", null, 2000L, false, 0, true, null));
            chat.messages.addElement(new StoredMessage("bobby", "three", null, 3000L, true, 0, true, null));
            RoomScreen screen = new RoomScreen(0, room);
            Component[] rows = screen.body.getItems();
            assertEquals(2, rows.length);
            assertEquals("two", ((MessageItem) rows[0]).getText());
            assertEquals("three", ((MessageItem) rows[1]).getText());
        } finally {
            // Cleared in finally because system properties are shared by every test in the JVM.
            System.clearProperty("maxMsgsNumber");
        }
    }
}
