package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job H1, the phone book, and a removed contact's row in a shown list of contacts: alice in the
 * app (account 0) on the stand-in server, bob in her list from the start, carol and dan with a mobile.
 */
public class ImportScreenTest extends StandInServer {
    @BeforeClass
    public static void signIn() throws Exception {
        start("alice:secret,bob:secret2,carol:pw3:Carol:King:+15550101,dan:pw4:Dan:Day:+15550103");
        fastPolls();
        post("<ListManage-Request><ContactList>wv:alice/~pep1.0_privatelist</ContactList><AddNickList><NickName>"
                + "<Name>bob</Name><UserID>bob</UserID></NickName></AddNickList></ListManage-Request>",
                login("alice", "secret"));
        openAppAndLoginAlice();
        waitFor(() -> AppContext.getStore(0).hasContact("bob") && top() instanceof ContactList2);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Displayable2 top() {
        return AppContext.getScreen(0);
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
     *  too: its user is asked to allow alice), and the phone book then closes by itself. */
    @Test
    public void markedEntriesAreAdded() throws Exception {
        File phoneBook = File.createTempFile("phonebook", ".txt");
        phoneBook.deleteOnExit();
        FileWriter out = new FileWriter(phoneBook);
        out.write("Carol;King;;mobile=+15550101\nDan;Day;;mobile=+15550103\n");
        out.close();
        System.setProperty("phonebook", phoneBook.getPath());
        try {
            AppContext.getInstance().open(0, 27);
            choose(0);
            AppController.getInstance().dispatchKey(-2);
            choose(0);
            choose(1);
            choose(2);
            waitFor(() -> AppContext.getStore(0).hasContact("carol") && top() instanceof ContactList2);
            assertTrue(!AppContext.getStore(0).hasContact("dan"));
        } finally {
            System.clearProperty("phonebook");
        }
        String carol = login("carol", "pw3");
        String polled = "";
        for (int i = 0; i < 50 && polled.indexOf("<UserID>wv:alice</UserID>") == -1; i++) {
            polled += post("<Polling-Request/>", carol);
            Thread.sleep(100);
        }
        assertTrue(polled, polled.indexOf("PresenceAuth-Request") != -1 && polled.indexOf("wv:alice") != -1);
    }

    /** A contact removed while the recipient list is shown leaves that list (refreshView). */
    @Test
    public void removedContactLeavesTheShownRecipientList() throws Exception {
        AppContext.getInstance().open(0, 22);
        RecipientScreen list = (RecipientScreen) top();
        assertTrue(listed(list, "bob"));
        AppContext.getStore(0).getOptionIndex("bob");
        waitFor(() -> !listed(list, "bob"));
        AppContext.getInstance().open(0, 5);
    }

    private static boolean listed(RecipientScreen list, String id) {
        try {
            Field contacts = RecipientScreen.class.getDeclaredField("contacts");
            contacts.setAccessible(true);
            Vector shown = (Vector) contacts.get(list);
            for (int i = 0; i < shown.size(); i++) {
                if (((Contact2) shown.elementAt(i)).getId().equals(id)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
