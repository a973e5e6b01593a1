/*
 * Tests that Trie.find returns a value only when the range from start to end, end exclusive, is
 * exactly one inserted key after compact().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrieTest {

    @Test
    public void findMatchesWholeEmoticonCode() {
        Trie trie = new Trie();
        trie.insert(":)", "smile");
        trie.insert(":-)", "smile");
        trie.insert(":-))", "laugh");
        trie.compact();

        String text = "hi :-)) you";
        // 3 to 7 is ":-))" and 3 to 6 ":-)"; ":-" is only a prefix, and the range from 2 starts
        // with a space.
        assertEquals("laugh", trie.find(text, 3, 7));
        assertEquals("smile", trie.find(text, 3, 6));
        assertNull(trie.find(text, 3, 5));
        assertNull(trie.find(text, 2, 6));
    }
}
