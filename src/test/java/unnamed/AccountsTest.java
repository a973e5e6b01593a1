package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two accounts, as the setting "accounts" lists them. */
public class AccountsTest {
    @BeforeClass
    public static void device() throws Exception {
        System.setProperty("accounts", "OC,MSN");
        TestDevice.installWithApp();
    }

    /** Choosing an account: the chosen account's sign-in opens; left on its account strip shows the other account. */
    @Test
    public void chosenAccountOpensAndTheStripSwitches() {
        AppContext.getInstance().openNew(48, null, 1);
        TestDevice.keys(-2, -5);
        assertEquals(1, AppContext.getActiveId());
        assertTrue(AppController.getInstance().getActiveScreen() instanceof SignInScreen);
        TestDevice.keys(-2, -2, -2, -3);
        assertEquals(0, AppContext.getActiveId());
        assertEquals(0, AppController.getInstance().getActiveScreen().screenId);
    }

    /** The start: once the general terms are accepted, the start goes on to the account selection. */
    @Test
    public void acceptedTermsLeadToTheAccountSelection() {
        System.setProperty("displayGeneralTerms", "true");
        new UserAction(-1, 0).execute();
        assertTrue(AppController.getInstance().getActiveScreen() instanceof MessageScreen);
        AppController.getInstance().getActiveScreen().commandLine.leftEntry.runTarget();
        assertTrue(AppController.getInstance().getActiveScreen() instanceof AccountSelectScreen);
        System.clearProperty("displayGeneralTerms");
    }
}
