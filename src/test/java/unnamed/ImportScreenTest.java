package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job H1: the phone-book import; the marked entries are what "Add" adds (UserAction 17). */
public class ImportScreenTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithStyles();
    }

    @Test
    public void markedEntriesAreAdded() throws Exception {
        File book = File.createTempFile("phonebook", ".txt");
        book.deleteOnExit();
        FileWriter out = new FileWriter(book);
        out.write("Bob;Jones;;mobile=5556789\nDora;Day;;mobile=5550001\n");
        out.close();
        System.setProperty("phonebook", book.getPath());
        try {
            ImportScreen screen = new ImportScreen(0);
            screen.onScreenChanged(null, true, 0);
            screen.setActive(true);
            Vector marked = (Vector) screen.getContact();
            assertEquals(1, marked.size());
            assertEquals("5556789", ((String[]) marked.elementAt(0))[1]);
            screen.setActive(false);
            assertEquals(0, ((Vector) screen.getContact()).size());
        } finally {
            System.clearProperty("phonebook");
        }
    }
}
