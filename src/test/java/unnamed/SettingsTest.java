/*
 * Checks how Settings reads values from system properties. An account-suffixed key wins over the
 * global key, which wins over the default. The tests also cover colours written in hex or decimal,
 * account and community counts from comma lists, status index mapping, and when an update counts
 * as available.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SettingsTest {
    private final Settings settings = Settings.getInstance();

    @After
    public void clear() {
        // Every property a test may set is cleared after each test, so none leaks into the next
        // one.
        String[] keys = {"maxMsgsNumber", "maxMsgsNumber.1", "colorBackground", "colorForeground",
            "accounts", "enabledAccounts", "statuses", "updateVersion", "updateURL"};
        for (int i = 0; i < keys.length; i++) {
            System.clearProperty(keys[i]);
        }
    }

    @Test
    public void accountValueOverridesGlobalOne() {
        assertEquals(30, settings.getInt(1, "maxMsgsNumber", 30));
        System.setProperty("maxMsgsNumber", "40");
        System.setProperty("maxMsgsNumber.1", "50");
        assertEquals(50, settings.getInt(1, "maxMsgsNumber", 30));
        // Accounts 0 and -1 have no suffixed key here, so both fall back to the global 40.
        assertEquals(40, settings.getInt(0, "maxMsgsNumber", 30));
        assertEquals(40, settings.getInt(-1, "maxMsgsNumber", 30));
    }

    @Test
    public void coloursAreHexOrDecimal() {
        System.setProperty("colorBackground", "0xE0E0FF");
        System.setProperty("colorForeground", "255");
        assertEquals(0xE0E0FF, settings.getColor(0, "colorBackground", 0));
        assertEquals(255, settings.getColor("colorForeground", 0));
    }

    @Test
    public void communitiesAreTheEnabledAccounts() {
        System.setProperty("accounts", "MSN, ICQ,AIM");
        // Three names are listed, spaces included, but only the two enabled ones count as
        // communities.
        System.setProperty("enabledAccounts", "MSN,AIM");
        assertEquals(3, Settings.getAccountCount());
        assertEquals(2, Settings.getCommunityCount());
    }

    @Test
    public void statusIndexesSkipOffline() {
        System.setProperty("statuses", "0,2,3,5");
        // Leaving out the leading 0 gives 2,3,5, so status 5 is at index 2 and index 1 holds 3.
        assertEquals(2, Settings.statusToIndex(0, 5));
        assertEquals(3, Settings.indexToStatus(0, 1));
    }

    @Test
    public void updateNeedsAnotherVersionAndAnAddress() {
        assertFalse(settings.isUpdateAvailable());
        System.setProperty("updateVersion", "2.0");
        System.setProperty("updateURL", "http://127.0.0.1/app.jad");
        // With neither key set there is no update; once both are set, one becomes available.
        assertTrue(settings.isUpdateAvailable());
    }
}
