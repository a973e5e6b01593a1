package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TestDevice.field;
import static unnamed.TestDevice.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contact list of account 0 (alice, offline contacts hidden) on the stand-in server. */
public class ContactListTest extends StandInServer {
    @BeforeClass
    public static void signIn() throws Exception {
        start("alice:secret,carol:pw3");
        fastPolls();
        System.setProperty("showOfflineContacts", "false");
        openAppAndLoginAlice();
        waitFor(() -> AppContext.getStore(0).getDefaultList() != null);
    }

    /** The empty-list text after a rebuild, or null when rows are shown. */
    private static String emptyText(ContactList2 list) throws Exception {
        list.handleEvent(false);
        list.refresh(true);
        return list.getItemCount() > 0 ? null : ((RichTextView) field(list, "emptyText")).getText();
    }

    /** The contact list: no contacts, none online, and no match each say so; a held digit key filters by the digit. */
    @Test
    public void emptyListTellsWhyAndHeldDigitFilters() throws Exception {
        ContactList2 list = ContactList2.getInstance(0);
        list.onScreenChanged(null, false, -1);
        assertEquals("No contacts.", emptyText(list));
        AppContext.getStore(0).addContact("carol", "carol", null);
        waitFor(() -> AppContext.getStore(0).hasContact("carol"));
        assertEquals("No contacts online.", emptyText(list));

        list.handleKeyPressed('5');
        list.handleKeyRepeated('5');
        assertEquals("5", ((TextEditorBase) field(list, "searchField")).getText());
        assertEquals("No matching contacts.", emptyText(list));
    }
}
