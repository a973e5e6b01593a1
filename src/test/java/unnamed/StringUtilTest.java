/*
 * Unit tests pin down StringUtil's static text helpers: user-id comparison, token splitting,
 * replacement, phone number, link and e-mail detection, and base64. Each test calls the helpers
 * with literal inputs and shares no state with the others.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void userIdsIgnoreCasePrefixAndMissingDomain() {
        // The comparison ignores letter case, a "wv:" prefix and the trailing space of the second
        // id.
        assertTrue(StringUtil.isSameUser("wv:Alice@example.com", "alice@EXAMPLE.com ", 0));
        // A bare id with no domain matches the same name with a domain.
        assertTrue(StringUtil.isSameUser("alice", "wv:alice@example.com", 0));
        assertFalse(StringUtil.isSameUser("alice@a.com", "alice@b.com", 0));
        // A non-empty name never matches the empty string, while null and empty count as the same
        // user.
        assertFalse(StringUtil.isSameUser("Friends", "", 0));
        assertTrue(StringUtil.isSameUser(null, "", 0));
    }

    @Test
    public void tokensAreTrimmedAndCountedFromOne() {
        assertEquals(0, StringUtil.countTokens("", ','));
        // The trailing comma adds no empty token and tokens come back trimmed, so index 2 gives
        // "b.com" without its leading space.
        assertEquals(2, StringUtil.countTokens("a.com, b.com,", ','));
        assertEquals("b.com", StringUtil.getToken("a.com, b.com,", ',', 2));
        // Asking for a token past the last one gives null.
        assertNull(StringUtil.getToken("a.com", ',', 2));
    }

    @Test
    public void replaceChangesEveryOccurrence() {
        assertEquals("Max 150 of 150", StringUtil.replace("Max % of %", "%", "150"));
    }

    @Test
    public void phoneNumberIsFoundAndNormalised() {
        // The result is {start, end} with end exclusive: "+1 (555) 123-4567" is 17 characters, so
        // it spans 0 to 17; "0123456" after "call " spans 5 to 12; a time with a colon yields {-1,
        // -1}.
        assertArrayEquals(new int[] {0, 17}, StringUtil.findPhoneNumber("+1 (555) 123-4567 now", 0, 21));
        assertArrayEquals(new int[] {5, 12}, StringUtil.findPhoneNumber("call 0123456", 0, 12));
        assertArrayEquals(new int[] {-1, -1}, StringUtil.findPhoneNumber("at 12:30", 0, 8));
        assertEquals("+15551234567", StringUtil.normalizePhoneNumber("+1 (555) 123-4567"));
    }

    @Test
    public void linksAndEmailsAreRecognised() {
        assertTrue(StringUtil.isLink(0, "HTTP://example.com"));
        assertTrue(StringUtil.isLink(0, "www.example.com"));
        assertFalse(StringUtil.isLink(0, "bob@example.com"));
        // The address starts at 5 and the sentence's final dot is not part of it; a domain without
        // a dot or an empty local part gives -1.
        assertEquals(5, StringUtil.indexOfEmail("mail bob@example.com.", 0, 21));
        assertEquals(-1, StringUtil.indexOfEmail("bob@home", 0, 8));
        assertEquals(-1, StringUtil.indexOfEmail("@example.com", 0, 12));
    }

    @Test
    public void base64RoundTripSkipsLineBreaks() {
        assertEquals("dXNlcjpwYXNz", StringUtil.base64Encode("user:pass"));
        // The decoder skips both LF and CRLF line breaks and stops at the padding.
        assertEquals("user:pa", new String(StringUtil.base64Decode("dXNl\ncjpw\r\nYQ==".getBytes())));
    }
}
