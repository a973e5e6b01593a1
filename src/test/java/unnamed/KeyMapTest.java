/*
 * Checks KeyMap's saving and loading of a CommunityListener in an in-memory record store. Stored
 * notes which of read, tryRead or clear KeyMap calls, and it writes its data as one UTF string.
 * The asserts show four outcomes. A missing record gets clear. A record with the same key gets
 * read with the last saved data. A key whose part before TimeUtil.separator matches but whose rest
 * differs gets tryRead. A different first part gets clear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyMapTest {

    /** Records which reader ran and what it read. */
    static class Stored implements CommunityListener {
        String header;
        String store;
        String data = "";
        String calls = "";

        Stored(String header, String store) {
            this.header = header;
            this.store = store;
        }

        public String getKey() { return header; }
        public String getRecordName() { return store; }
        public void read(DataInputStream in) throws IOException { calls += "read "; data = in.readUTF(); }
        public boolean tryRead(DataInputStream in) throws IOException { calls += "tryRead "; data = in.readUTF(); return true; }
        public void write(DataOutputStream out) throws IOException { out.writeUTF(data); }
        public void clear() { calls += "clear "; data = ""; }
    }

    /**
     * Records live in memory, and the two tests use the separate names community7 and community8,
     * so neither sees the other's data.
     */
    @BeforeClass
    public static void memoryRecordStore() {
        TestDevice.memoryRecordStore();
    }

    @Test
    public void storeRoundTrip() throws IOException {
        Stored first = new Stored("CommunityController" + TimeUtil.separator + "1", "community7");
        KeyMap.loadFromStore(first);
        // Nothing has been saved under community7 yet, so loading only clears.
        assertEquals("clear ", first.calls);

        first.data = "alice";
        KeyMap.saveToStore(first);
        // A second save replaces the first, so a fresh reader gets "bob" and not "alice".
        first.data = "bob";
        KeyMap.saveToStore(first);
        Stored again = new Stored(first.header, "community7");
        KeyMap.loadFromStore(again);
        assertEquals("read ", again.calls);
        assertEquals("bob", again.data);
    }

    @Test
    public void headerMismatch() throws IOException {
        Stored old = new Stored("CommunityController" + TimeUtil.separator + "1", "community8");
        old.data = "alice";
        KeyMap.saveToStore(old);

        Stored newer = new Stored("CommunityController" + TimeUtil.separator + "2", "community8");
        KeyMap.loadFromStore(newer);
        assertEquals("tryRead ", newer.calls);
        assertEquals("alice", newer.data);

        Stored other = new Stored("ChatRoom" + TimeUtil.separator + "1", "community8");
        KeyMap.loadFromStore(other);
        assertEquals("clear ", other.calls);
    }
}
