package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sending to many: a message to several contacts (ScreenTask 22) of alice, signed in at the stand-in server. */
public class SendToManyTest extends StandInServer {
    @BeforeClass
    public static void signIn() throws Exception {
        start("alice:secret,bob:secret2,carol:pw3");
        aliceHas("bob", "carol");
        openAppAndLoginAlice();
        waitFor(() -> AppContext.getStore(0).hasContact("bob") && AppContext.getStore(0).hasContact("carol"));
    }

    /** Only up to the limit of contacts can be chosen, and the text goes to each chosen one only. */
    @Test
    public void textGoesToTheChosenContactsOnly() {
        RecipientScreen screen = new RecipientScreen(0, 1, 0, null);
        screen.setFocus(screen.body);
        screen.handleKeyPressed(-5);
        screen.handleKeyPressed(-2);
        screen.handleKeyPressed(-5);
        ((TextEditorBase) screen.footer.getItems()[0]).appendText("hi all");
        screen.onCommand("SEND");
        PreferenceStore store = AppContext.getStore(0);
        assertEquals(1, store.getThread("bob").messages.size());
        assertEquals("hi all", ((StoredMessage) store.getThread("bob").messages.elementAt(0)).getText());
        assertTrue(store.getThread("carol").messages.isEmpty());
    }
}
