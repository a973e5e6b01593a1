package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wvserver.WvServer;

/** The contact list of account 0 (alice, offline contacts hidden) on the stand-in server. */
public class ContactListTest {
    private static WvServer server;

    @BeforeClass
    public static void signIn() throws Exception {
        TestDevice.install();
        server = WvServer.start(0, "alice:secret,carol:pw3");
        System.setProperty("serverURL", "http://127.0.0.1:" + server.getPort() + "/wv");
        System.setProperty("cirTCPEnabled", "false");
        System.setProperty("FastPollRate", "100");
        System.setProperty("NormalPollRate", "100");
        System.setProperty("showOfflineContacts", "false");
        StyleManager.loadStyles();
        StyleManager.reloadColors();
        AppContext.init();
        AppContext.setActiveId(0);
        AppContext.getInstance().showHome();
        AppContext.getStore(0).login("alice", "secret", 0, false);
        for (int i = 0; i < 100 && AppContext.getStore(0).getProfileName() == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Object field(Object o, String name) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /** The empty-list text after a rebuild, or null when rows are shown. */
    private static String emptyText(ContactList2 list) throws Exception {
        list.handleEvent(false);
        list.refresh(true);
        return list.getItemCount() > 0 ? null : ((RichTextView) field(list, "scrollView")).getText();
    }

    /** C1: no contacts, none online, and no match each say so; a held digit key filters by the digit. */
    @Test
    public void emptyListTellsWhyAndHeldDigitFilters() throws Exception {
        ContactList2 list = ContactList2.getInstance(0);
        list.onScreenChanged(null, false, -1);
        assertEquals("No contacts.", emptyText(list));
        AppContext.getStore(0).addContact("carol", "carol", null);
        for (int i = 0; i < 100 && !AppContext.getStore(0).hasContact("carol"); i++) {
            Thread.sleep(100);
        }
        assertEquals("No contacts online.", emptyText(list));

        list.handleKeyPressed('5');
        list.handleKeyRepeated('5');
        assertEquals("5", ((TextEditorBase) field(list, "searchField")).getText());
        assertEquals("No matching contacts.", emptyText(list));
    }
}
