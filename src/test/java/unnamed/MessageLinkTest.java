package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TestDevice.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Main;

/** "Use text" on a message acts on the link chosen inside it. */
public class MessageLinkTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithApp();
        TestDevice.memoryRecordStore();
        Main.instance = new Main();
    }

    /** Up from the input reaches the message at its last link, the address; up again chooses the
     *  number, and Use text, Call, Yes call that number. */
    @Test
    public void numberChosenInAMessageIsCalled() throws Exception {
        AppContext.setActiveId(0);
        AppContext.getStore(0).getThread("bob").messages.addElement(new StoredMessage("bob",
                "ring +15550111 or write ann@example.org", null, 1000L, true, 0, true, null));
        ChatManager.getInstance().storeMessage("bob", 0);
        ChatManager.getInstance().openChat(ChatManager.getContact("bob", 0), 0);
        ConversationScreen screen = (ConversationScreen) AppContext.getScreen(0);
        screen.refresh(true);
        TestDevice.keys(-1, -1);
        screen.onCommand("TEXT_ACTIVATED");
        TestDevice.keys(-5, -6);
        waitFor(() -> !TestDevice.requests.isEmpty());
        assertEquals("[tel:+15550111]", TestDevice.requests.toString());
    }
}
