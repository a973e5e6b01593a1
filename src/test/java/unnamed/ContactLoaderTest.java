/*
 * Writes a temporary phone-book file, points the "phonebook" system property at it, and checks
 * that ContactLoader.loadContacts turns it into name and number pairs. The After method clears the
 * property, so a test without it sees no phone book and gets an empty Vector.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The phone-book import reads the entries of the phone's contact list (PIM). */
public class ContactLoaderTest {

    @After
    public void noPhoneBook() {
        System.clearProperty("phonebook");
    }

    @Test
    public void oneEntryPerNumberWithNameOrNumber() throws Exception {
        File book = File.createTempFile("phonebook", ".txt");
        book.deleteOnExit();
        FileOutputStream out = new FileOutputStream(book);
        // Each line holds three name fields and then type=number pairs. Bo's line with two numbers
        // gives one entry per number, each named with its type upper-cased in parentheses.
        out.write(("Ann;Lee;;mobile=+111\n"
                + ";;Bo;home=222;work=333\n"
                + ";;;\n"
                + ";;;other=444\n").getBytes("UTF-8"));
        out.close();
        System.setProperty("phonebook", book.getPath());

        Vector entries = ContactLoader.loadContacts();

        // There are four entries, not five, because the ";;;" line carries no number and yields
        // nothing.
        assertEquals(4, entries.size());
        assertArrayEquals(new String[] {"Ann Lee", "+111"}, (String[]) entries.elementAt(0));
        assertArrayEquals(new String[] {"Bo (HOME)", "222"}, (String[]) entries.elementAt(1));
        assertArrayEquals(new String[] {"Bo (WORK)", "333"}, (String[]) entries.elementAt(2));
        // An entry with no name fields uses its number as the name.
        assertArrayEquals(new String[] {"444", "444"}, (String[]) entries.elementAt(3));
    }

    @Test
    public void noPhoneBookGivesNoEntries() {
        assertEquals(0, ContactLoader.loadContacts().size());
    }
}
