package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job I1: the pre-login billing gate. No billing service answers "paid" here. */
public class BillingGateTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.install();
        StyleManager.loadStyles();
        StyleManager.reloadColors();
        AppContext.init();
    }

    @After
    public void clean() {
        System.clearProperty("generalBillingEnabled");
    }

    /** With "generalBillingEnabled" off (the default) the start goes on to the application. */
    @Test
    public void disabledGateLetsTheStartGoOn() {
        BillingController.getInstance(-1).startPreLogin();
        assertFalse(BillingController.isActive());
        assertEquals(0, AppContext.getActiveId());
        assertNotNull(AppContext.getScreen(0));
    }

    /** The user accepts the offer, the purchase is not paid: the start ends, the application stays closed. */
    @Test
    public void unpaidPurchaseRefusesTheStart() throws Exception {
        System.setProperty("generalBillingEnabled", "true");
        BillingController.getInstance(-1).startPreLogin();
        assertTrue(BillingController.isActive());
        long end = System.currentTimeMillis() + 10000;
        while (!(AppContext.getScreen(-1) instanceof MessageDetailScreen) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ((MessageDetailScreen) AppContext.getScreen(-1)).onCommand("BUY");
        while (BillingController.isActive() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(BillingController.isActive());
        assertEquals(-1, AppContext.getActiveId());
    }
}
