package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import billingserver.BillingServer;
import wvserver.WvServer;

/** Job I1: the pre-login billing gate; the billing stand-in answers unpaid. */
public class BillingGateTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithApp();
    }

    @After
    public void clean() {
        System.clearProperty("generalBillingEnabled");
        System.clearProperty("billingURL");
    }

    /** With "generalBillingEnabled" off (the default) the start goes on to the application. */
    @Test
    public void disabledGateLetsTheStartGoOn() {
        BillingController.getInstance(-1).startPreLogin();
        assertFalse(BillingController.isActive());
        assertEquals(0, AppContext.getActiveId());
        assertNotNull(AppContext.getScreen(0));
    }

    /** Runs the gate with "billingURL" = url, accepts the offer; true when the start went on. */
    private static boolean gate(String url) throws Exception {
        System.setProperty("generalBillingEnabled", "true");
        if (url != null) {
            System.setProperty("billingURL", url);
        }
        AppContext.setActiveId(-1);
        BillingController.getInstance(-1).startPreLogin();
        assertTrue(BillingController.isActive());
        long end = System.currentTimeMillis() + 10000;
        while (!(AppContext.getScreen(-1) instanceof MessageDetailScreen) && BillingController.isActive()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (AppContext.getScreen(-1) instanceof MessageDetailScreen) {
            ((MessageDetailScreen) AppContext.getScreen(-1)).onCommand("BUY");
        }
        while (BillingController.isActive() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(BillingController.isActive());
        for (end = System.currentTimeMillis() + 1000; AppContext.getActiveId() != 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        return AppContext.getActiveId() == 0;
    }

    /** The billing stand-in answers unpaid: the offer is shown, the purchase refused, the start ends. */
    @Test
    public void unpaidPurchaseRefusesTheStart() throws Exception {
        BillingServer billing = BillingServer.start(0);
        try {
            assertFalse(gate("http://127.0.0.1:" + billing.getPort() + "/billing"));
        } finally {
            billing.stop();
        }
    }

    /** Without a billing URL the gate fails closed. */
    @Test
    public void missingBillingUrlRefusesTheStart() throws Exception {
        assertFalse(gate(null));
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
            assertTrue(gate("http://127.0.0.1:" + paid.getAddress().getPort() + "/billing"));
        } finally {
            paid.stop(0);
        }
    }

    /** The server demands payment at sign-in (402): the offer is shown, the refused purchase brings the sign-in screen back. */
    @Test
    public void unpaidLoginShowsTheOfferAndIsRefused() throws Exception {
        WvServer wv = WvServer.start(0, "alice:secret", "alice");
        BillingServer billing = BillingServer.start(0);
        try {
            System.setProperty("serverURL", "http://127.0.0.1:" + wv.getPort() + "/wv");
            System.setProperty("cirTCPEnabled", "false");
            System.setProperty("billingURL", "http://127.0.0.1:" + billing.getPort() + "/billing");
            TestDevice.memoryRecordStore();
            AppContext.setActiveId(0);
            AppContext.getCommunity(0).setLoginInfo("alice", "secret", false, false, 0);
            new UserAction(0, 2).execute();
            long end = System.currentTimeMillis() + 10000;
            while (!(AppController.getInstance().getCurrent() instanceof AlertPanel) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(AppController.getInstance().getCurrent().commandLine.leftEntry.hasTarget());
            ((MessageDetailScreen) AppContext.getScreen(0)).onCommand("BUY");
            while (!(AppContext.getScreen(0) instanceof SignInScreen) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(AppContext.getScreen(0) instanceof SignInScreen);
            assertFalse(AppContext.getStore(0).isLoaded());
        } finally {
            System.clearProperty("serverURL");
            billing.stop();
            wv.stop();
        }
    }
}
