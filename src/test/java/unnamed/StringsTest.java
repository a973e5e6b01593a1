/*
 * Tests of the Strings table: lookups for any community fall back to the shared table, unknown ids
 * give empty text, and format fills numbered placeholders.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringsTest {

    @Test
    public void communitiesShareTheGlobalTable() {
        assertEquals("Back", Strings.get(Strings.BACK));
        // Community -1 and community 2 both get the shared text.
        assertEquals("Back", Strings.get(-1, Strings.BACK));
        assertEquals("Back", Strings.getString(2, Strings.BACK));
        // the last constant and the status names still line up with their lines
        assertEquals("Not in list", Strings.get(Strings.totalOnlyGroupThird));
        assertEquals("Offline", Strings.getStatusText(0, 2, true));
    }

    @Test
    public void unknownIdGivesEmptyText() {
        // An unknown id yields "" rather than an exception.
        assertEquals("", Strings.get(-1));
        assertEquals("", Strings.getStatusText(0, 99, false));
    }

    @Test
    public void formatFillsNumberedPlaceholders() {
        // Each argument fills its numbered placeholder in order.
        assertEquals("Version 1.2.3", Strings.format(-1, Strings.VERSION, "1.2.3"));
        assertEquals("Bob invites you to the room Lobby.",
                Strings.format(0, Strings.TEXT_INVITATION, "Bob", "Lobby"));
    }
}
