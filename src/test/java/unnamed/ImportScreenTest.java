package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.TestDevice.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone book, and a removed contact's row in a shown list of contacts: alice in the app
 * (account 0) on the stand-in server, bob in her list from the start, carol and dan with a mobile.
 */
public class ImportScreenTest extends StandInServer {
    @BeforeClass
    public static void signIn() throws Exception {
        start("alice:secret,bob:secret2,carol:pw3:Carol:King:+15550101,dan:pw4:Dan:Day:+15550103");
        fastPolls();
        aliceHas("bob");
        openAppAndLoginAlice();
        waitFor(() -> AppContext.getStore(0).hasContact("bob") && top() instanceof ContactList2);
    }

    /** Opens the phone book's options (MenuCommand 20) and chooses the row with the keys. */
    private static void choose(int row) {
        ((ImportScreen) top()).onCommand("OPTIONS");
        assertEquals(4, ((ItemArrays) AppController.getInstance().getCurrent()).getButtons().length);
        for (int i = 0; i < row; i++) {
            AppController.getInstance().dispatchKey(-2);
        }
        AppController.getInstance().dispatchKey(-5);
    }

    /** A marked entry whose number has an account is added by "Add to contacts" (on the server
     *  too: its user is asked to allow alice), an unmarked one is not, and the phone book closes. */
    @Test
    public void markedEntriesAreAdded() throws Exception {
        System.setProperty("phonebook", "stubs/device/phonebook.txt");
        AppContext.getInstance().open(0, 27);
        choose(0);
        AppController.getInstance().dispatchKey(-2);
        AppController.getInstance().dispatchKey(-2);
        choose(0);
        choose(1);
        choose(2);
        waitFor(() -> AppContext.getStore(0).hasContact("carol") && top() instanceof ContactList2);
        assertFalse(AppContext.getStore(0).hasContact("dan"));
        pollsUntil(login("carol", "pw3"), "PresenceAuth-Request");
    }

    /** A contact removed while the recipient list is shown leaves that list (refreshView). */
    @Test
    public void removedContactLeavesTheShownRecipientList() throws Exception {
        AppContext.getInstance().open(0, 22);
        RecipientScreen list = (RecipientScreen) top();
        int rows = list.body.getItems().length;
        AppContext.getStore(0).removeFromLists("bob");
        waitFor(() -> list.body.getItems().length == rows - 1);
        AppContext.getInstance().open(0, 5);
    }
}
