package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppContextTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithStyles();
    }

    /** Back closes the screen on top; the first screen of the stack stays. */
    @Test
    public void backStopsAtTheHomeScreen() {
        AppContext.setActiveId(-1);
        MainScreen home = new MainScreen(-1);
        MainScreen top = new MainScreen(-1);
        AppContext.setScreen(-1, home);
        AppContext.setScreen(-1, top);
        assertSame(top, AppController.getInstance().getActiveScreen());
        AppController.getInstance().goBack();
        assertSame(home, AppController.getInstance().getActiveScreen());
        AppController.getInstance().goBack();
        assertSame(home, AppContext.getCurrentScreen());
    }

    /** Exit and the start: exiting signs out the signed-in accounts; a sign-out is what makes the start restart. */
    @Test
    public void signedInAccountsArePendingAndASignOutIsRemembered() {
        AppContext context = AppContext.getInstance();
        assertFalse(context.isLoggedOut());
        context.setLoggedIn(0, true);
        assertEquals(1, context.getPendingCount());
        context.setLoggedIn(0, false);
        assertEquals(0, context.getPendingCount());
        assertTrue(context.isLoggedOut());
    }
}
