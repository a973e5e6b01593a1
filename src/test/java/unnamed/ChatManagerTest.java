package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The open chats of account 0 over its real session, not signed in. */
public class ChatManagerTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithApp();
    }

    /** A message the session stored in the thread of key, as the engine hands it on. */
    private static void arrive(String key, String text, boolean fromContact) {
        ChatEntry chat = AppContext.getStore(0).getThread(key);
        chat.messages.addElement(new StoredMessage(key, text, null, 1000L, fromContact, 0, true, null));
        ChatManager.getInstance().storeMessage(key, 0);
    }

    /** Receiving and ending chats: a received message opens the chat in the bar and is unread, an own one is not;
     *  unread reset clears the count; ending the chat drops it and its messages. */
    @Test
    public void receivedMessageOpensUnreadChatUntilEnded() {
        arrive("bob", "hi", true);
        arrive("bob", "hello", false);
        assertEquals(1, ChatManager.getChat(0, "bob").getUnreadCount());
        assertTrue(ContactStore.getInstance(0).indexOf("wv:bob") >= 0);

        ChatManager.getInstance().reset();
        assertEquals(0, ChatManager.getUnreadCount(0));

        ChatManager.getInstance().closeChat(0, ChatManager.getContact("bob", 0));
        assertNull(ChatManager.getChat(0, "bob"));
        assertEquals(-1, ContactStore.getInstance(0).indexOf("bob"));
        assertEquals(0, AppContext.getStore(0).getThread("bob").messages.size());
    }

    /** Opening a chat: an opened chat shows the messages received before, and they count as read. */
    @Test
    public void openedChatShowsItsHistory() {
        arrive("dave", "earlier", true);
        ChatManager.getInstance().openChat(ChatManager.getContact("dave", 0), 0);
        ConversationScreen screen = (ConversationScreen) AppContext.getScreen(0);
        screen.refresh(true);
        assertEquals("earlier", ((MessageItem) screen.body.getItems()[0]).getText());
        assertEquals(0, ChatManager.getChat(0, "dave").getUnreadCount());
    }

    /** Quick text: a quick text goes into the input of the conversation it was chosen from, which shows again. */
    @Test
    public void quickTextFillsTheInput() {
        ChatManager.getInstance().openChat(ChatManager.getContact("erin", 0), 0);
        ConversationScreen screen = (ConversationScreen) AppContext.getScreen(0);
        java.util.Hashtable params = new java.util.Hashtable();
        params.put("convScreen", screen);
        AppContext.getInstance().open(0, 18, params);
        ((ChatDetailScreen) AppContext.getScreen(0)).onSelect(1);
        assertTrue(AppContext.getScreen(0) == screen);
        assertEquals("How are you?", ((TextEditorBase) screen.footer.getItems()[0]).getText());
    }

    /** Sending: text for an offline contact stays on screen with a notice and is not sent; without a
     *  session nothing can be sent at all. */
    @Test
    public void sendToOfflineContactIsRefused() {
        ChatManager.getInstance().openChat(ChatManager.getContact("carol", 0), 0);
        ConversationScreen screen = (ConversationScreen) AppContext.getScreen(0);
        screen.setInputText("hi");
        screen.onCommand("SEND");
        Component[] rows = screen.body.getItems();
        assertEquals(2, rows.length);
        assertEquals("hi", ((MessageItem) rows[0]).getText());
        assertEquals(0, AppContext.getStore(0).getThread("carol").messages.size());
        assertFalse(ChatManager.isOnline(0));
    }
}
