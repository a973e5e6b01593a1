/*
 * Round-trips ChatRoom and StoredMessage through their write and tryRead methods using byte
 * arrays. Each field is checked as it is read back, and tryRead must consume exactly the bytes
 * that were written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

public class ModelRecordTest {

    /** Writes from, reads the bytes into to with tryRead, and checks every byte was read. */
    private static void copy(CommunityListener from, CommunityListener to) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        from.write(new DataOutputStream(bytes));
        ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        assertTrue(to.tryRead(new DataInputStream(in)));
        // available being 0 shows the reader took the same number of bytes the writer produced, so
        // a record stays aligned with whatever follows it in a stream.
        assertEquals(0, in.available());
    }

    @Test
    public void chatRoomRoundTrip() throws IOException {
        ChatRoom room = new ChatRoom();
        room.setName("lobby");
        // The isPrivate flag comes back through isLocked.
        room.isPrivate = true;
        Hashtable nicks = new Hashtable();
        nicks.put("ann", "ann");
        nicks.put("bob", "bob");
        room.addMembers(nicks);
        room.permissions.flags = 5;
        room.password = "pw";
        // The name set by setName comes back as both getName and getRoomName, and key comes back
        // as getId. Server and url, never set here, read back as null.
        room.key = "lobby@conference";

        ChatRoom back = new ChatRoom();
        copy(room, back);
        assertEquals("lobby", back.getName());
        assertEquals("lobby", back.getRoomName());
        assertTrue(back.isLocked());
        assertEquals(2, back.getMembers().size());
        assertTrue(back.getMembers().contains("bob"));
        assertEquals(5, back.getPermissions().flags);
        assertNull(back.getServer());
        assertEquals("pw", back.getPassword());
        assertEquals("lobby@conference", back.getId());
        assertNull(back.getUrl());

        // Without permissions the record keeps two flags and the reader keeps its own.
        room.permissions = null;
        // back is reused from the first copy, so its earlier values are still present when this
        // shorter record is read.
        copy(room, back);
        assertEquals(5, back.getPermissions().flags);
        assertEquals("lobby@conference", back.getId());
    }

    @Test
    public void storedMessageRoundTrip() throws IOException {
        // The subject is passed as null and comes back as an empty string.
        StoredMessage message = new StoredMessage("ann", "hello", null, 1234L, true, 16, false, null);
        message.setSourceName("web");
        message.setFlagged(true);
        message.markDeleted();

        StoredMessage back = new StoredMessage();
        copy(message, back);
        assertEquals("ann", back.getSender());
        assertEquals("hello", back.getText());
        assertEquals("", back.getSubject());
        assertEquals("web", back.getSourceName());
        assertEquals(1234L, back.getTimestamp());
        assertTrue(back.isRead());
        assertEquals(16, back.getType());
        assertFalse(back.isUnsent());
        assertTrue(back.isFlagged());
        // The id travels in the record, so the copy keeps the original message's id and does not
        // get a new one.
        assertEquals(message.getId(), back.getId());
        // The flagged mark and markDeleted both survive the round trip.
        assertTrue(back.isDeleted());
    }
}
