package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.waitFor;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import billingserver.BillingServer;
import ui.Main;
import wvserver.WvServer;

/** The billing gate before sign-in and the one in a sign-in; the billing stand-in answers unpaid. */
public class BillingGateTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithApp();
    }

    static WvServer wv;

    @After
    public void clean() {
        System.clearProperty("generalBillingEnabled");
        System.clearProperty("billingURL");
        System.clearProperty("serverURL");
        if (wv != null) {
            wv.stop();
        }
    }

    /** With "generalBillingEnabled" off (the default) the start goes on to the application. */
    @Test
    public void disabledGateLetsTheStartGoOn() {
        BillingController.getInstance(-1).startPreLogin();
        assertFalse(BillingController.isActive());
        assertEquals(0, AppContext.getActiveId());
        assertNotNull(AppContext.getScreen(0));
    }

    /** Runs the gate with "billingURL" = url and accepts the offer; then waits for the end of the start chain. */
    private static String gate(String url) throws Exception {
        System.setProperty("generalBillingEnabled", "true");
        if (url != null) {
            System.setProperty("billingURL", url);
        }
        TestDevice.memoryRecordStore();
        Main.instance = new Main();
        AppContext.setActiveId(-1);
        BillingController.getInstance(-1).startPreLogin();
        waitFor(() -> AppContext.getScreen(-1) instanceof MessageDetailScreen || !BillingController.isActive());
        if (AppContext.getScreen(-1) instanceof MessageDetailScreen) {
            ((MessageDetailScreen) AppContext.getScreen(-1)).onCommand("BUY");
        }
        waitFor(() -> AppContext.getActiveId() == 0 || TestDevice.ended);
        assertFalse(BillingController.isActive());
        return TestDevice.ended ? "ended" : "went on";
    }

    /** The billing stand-in answers unpaid: the offer is shown, the purchase refused, the start ends. */
    @Test
    public void unpaidPurchaseRefusesTheStart() throws Exception {
        BillingServer billing = BillingServer.start(0);
        try {
            assertEquals("ended", gate("http://127.0.0.1:" + billing.getPort() + "/billing"));
        } finally {
            billing.stop();
        }
    }

    /** Without a billing URL the gate fails closed. */
    @Test
    public void missingBillingUrlRefusesTheStart() throws Exception {
        assertEquals("ended", gate(null));
    }

    /** A paid answer (served by this test only) lets the start go on. */
    @Test
    public void paidAnswerLetsTheStartGoOn() throws Exception {
        HttpServer paid = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        paid.createContext("/", exchange -> {
            byte[] body = "status=paid\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        paid.start();
        try {
            assertEquals("went on", gate("http://127.0.0.1:" + paid.getAddress().getPort() + "/billing"));
        } finally {
            paid.stop(0);
        }
    }

    /** alice signs in at a server that demands payment (402); returns the dialog that comes up. */
    private static AlertPanel unpaidLogin() throws Exception {
        wv = WvServer.start(0, "alice:secret", "alice");
        System.setProperty("serverURL", "http://127.0.0.1:" + wv.getPort() + "/wv");
        System.setProperty("cirTCPEnabled", "false");
        TestDevice.memoryRecordStore();
        AppContext.setActiveId(0);
        AppContext.getCommunity(0).setLoginInfo("alice", "secret", false, false, 0);
        new UserAction(0, 2).execute();
        waitFor(() -> AppController.getInstance().getCurrent() instanceof AlertPanel);
        return (AlertPanel) AppController.getInstance().getCurrent();
    }

    /** Waits for the sign-in screen that the refused sign-in brings back. */
    private static void assertSignInRefused() throws Exception {
        waitFor(() -> AppContext.getScreen(0) instanceof SignInScreen);
        assertFalse(AppContext.getStore(0).isLoaded());
    }

    /** The server demands payment at sign-in: the offer is shown, the refused purchase brings the sign-in screen back. */
    @Test
    public void unpaidLoginShowsTheOfferAndIsRefused() throws Exception {
        BillingServer billing = BillingServer.start(0);
        try {
            System.setProperty("billingURL", "http://127.0.0.1:" + billing.getPort() + "/billing");
            assertTrue(unpaidLogin().commandLine.leftEntry.runTarget());
            ((MessageDetailScreen) AppContext.getScreen(0)).onCommand("BUY");
            assertSignInRefused();
        } finally {
            billing.stop();
        }
    }

    /** Without a billing address the unpaid sign-in says that it could not be paid for, and stays refused. */
    @Test
    public void unpaidLoginWithoutBillingAddressSaysSo() throws Exception {
        AlertPanel dialog = unpaidLogin();
        assertEquals(Strings.get(0, Strings.BILLING_ERROR_TEXT), TestDevice.dialogText());
        assertTrue(dialog.commandLine.leftEntry.runTarget());
        assertSignInRefused();
    }
}
