package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wvserver.WvServer;

/** Jobs G3/G4: a camera picture (no file name) goes up to the server, its link comes back down. */
public class PictureTransferTest {
    private static WvServer server;

    /** A controller that records the session's transfer callbacks. */
    static final class Events extends CommunityController {
        final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

        Events(PreferenceStore session) {
            super(0, session);
            session.bindAccount(this);
        }

        Object[] next() throws InterruptedException {
            Object[] e = events.poll(10, TimeUnit.SECONDS);
            return e == null ? new Object[] {"timeout"} : e;
        }

        public void onTransactionState(int transaction, int state) {
        }

        public void onLoginDone() {
            events.add(new Object[] {"loginDone"});
        }

        public void onContactListUpdated() {
        }

        public void onContactsPresence(String[] contacts, int count) {
        }

        public void onBlockListDone() {
        }

        public void userDataUpdated() {
        }

        public void onNewMessage(String key) {
        }

        public void onError(String to, int code, String link) {
            events.add(new Object[] {"sent", to, new Integer(code), link});
        }

        public void onDataDownloaded(int id, int status, String url, byte[] bytes) {
            events.add(new Object[] {"downloaded", new Integer(status), bytes});
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = WvServer.start(0, "alice:secret,bob:secret2");
        System.setProperty("serverURL", "http://127.0.0.1:" + server.getPort() + "/wv");
        System.setProperty("cirTCPEnabled", "false");
        BillingFactory.init();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void cameraPictureIsUploadedAndItsLinkDownloads() throws Exception {
        Events alice = new Events(BillingFactory.create(0));
        PreferenceStore session = alice.getSession();
        session.login("alice", "secret", 0, false);
        assertEquals("loginDone", alice.next()[0]);
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // UserAction 22 passes no file name for a camera picture
        session.storeStream(null, new ByteArrayInputStream(picture), 1000L, "image/png", "bob", picture.length);
        Object[] sent = alice.next();
        assertEquals("bob", sent[1]);
        assertEquals(new Integer(37), sent[2]);
        String link = (String) sent[3];
        assertTrue(link, link.endsWith("/pictures/alice/1000-picture.png"));
        session.getLengthOf(link);
        Object[] got = alice.next();
        assertEquals(new Integer(0), got[1]);
        assertArrayEquals(picture, (byte[]) got[2]);
        session.getFlagOrdinal(true);
    }
}
