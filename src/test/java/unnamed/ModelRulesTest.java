/*
 * Checks the model rules of contacts, contact groups, stored messages and chat entries directly on
 * plain objects, with no device or server set up. A helper builds each contact with only its id,
 * display name and group index. The tests then assert how a group orders, counts, filters and
 * removes contacts, and when a contact is visible. They also check how message equality treats a
 * null text and how a chat walks its unread messages until it is marked read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ModelRulesTest {

    private static Contact2 contact(String id, String name, int groupIndex) {
        Contact2 c = new Contact2();
        c.id = id;
        c.displayName = name;
        c.groupIndex = groupIndex;
        return c;
    }

    @Test
    public void groupSortsAndCountsOnlineContacts() {
        ContactGroup group = new ContactGroup();
        Contact2 bob = contact("b", "Bob", 0);
        Contact2 ann = contact("a", "ann", 0);
        Contact2 cid = contact("c", "cid", 4);
        group.addContact(bob);
        group.addContact(ann);
        group.addContact(cid);

        // Bob and ann sit at group index 0 and cid at 4; without the flag only the first two are
        // counted, with it all three.
        assertEquals(2, group.getCount(false));
        assertEquals(3, group.getCount(true));
        Vector online = group.collectContacts(new Vector(), true, false);
        // The group itself comes first, then ann ahead of Bob; cid is left out unless the last
        // argument is true, which raises the size from 3 to 4.
        assertSame(group, online.elementAt(0));
        assertSame(ann, online.elementAt(1));
        assertSame(bob, online.elementAt(2));
        assertEquals(3, online.size());
        assertEquals(4, group.collectContacts(new Vector(), true, true).size());

        group.setEnabled(false);
        // Once disabled, the group yields only itself and none of its contacts.
        assertEquals(1, group.collectContacts(new Vector(), true, true).size());

        // Removal goes by the probe contact: id b with group index 0 removes Bob, while the probe
        // with id c and group index 0 is expected not to remove cid, leaving a count of 2.
        assertTrue(group.removeContact(contact("b", "", 0)));
        assertFalse(group.removeContact(contact("c", "", 0)));
        assertEquals(2, group.getCount(true));
    }

    @Test
    public void contactOnlineAndGroups() {
        Contact2 c = contact("ann", "Ann", 2);
        c.groups.addElement("Friends");
        assertTrue(c.isVisible());
        assertTrue(c.belongsTo("Friends", 0));
        assertFalse(c.belongsTo("Work", 0));
        c.groupIndex = 3;
        // A group index of 2 keeps the contact visible; 3 does not.
        assertFalse(c.isVisible());
    }

    @Test
    public void messagesAreEqualByTheirTextEvenWithoutOne() {
        StoredMessage noText = new StoredMessage("bob", null, null, 0, false, 0, false, null);
        // Both texts are null, so a different sender, time and flags still compare equal.
        assertTrue(noText.equals(new StoredMessage("ann", null, null, 1, true, 0, true, null)));
        assertFalse(noText.equals(new StoredMessage()));
    }

    @Test
    public void chatPassesGoOnFromLastMessageUntilMarkedRead() {
        ChatEntry chat = new ChatEntry();
        StoredMessage first = new StoredMessage();
        StoredMessage second = new StoredMessage();
        chat.messages.addElement(first);
        chat.unreadCount = 1;

        assertSame(first, chat.nextMessage());
        assertNull(chat.nextMessage());
        chat.messages.addElement(second);
        chat.unreadCount++;
        // The pass resumes after the last message it returned, so the newly added message comes
        // next rather than the first one again.
        assertSame(second, chat.nextMessage());
        assertNull(chat.nextMessage());
        assertEquals(2, chat.getReadState());
        assertEquals(2, chat.getUnreadCount());

        // markRead clears the unread count and restarts the pass at the first message.
        chat.markRead();
        assertEquals(0, chat.getUnreadCount());
        assertSame(first, chat.nextMessage());
    }
}
