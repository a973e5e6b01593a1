package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sending and opening pictures: a camera picture (no file name) goes up to the server, its link comes back down. */
public class PictureTransferTest extends StandInServer {
    /** A controller that records the session's transfer callbacks. */
    static final class Events extends RecordingController {
        Events(PreferenceStore session) {
            super(session);
        }

        /**
         * Left empty so that incoming messages put nothing on the queue ahead of the transfer
         * events.
         */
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
        start("alice:secret,bob:secret2");
        BillingFactory.init();
    }

    @Test
    public void cameraPictureIsUploadedAndItsLinkDownloads() throws Exception {
        Events alice = new Events(BillingFactory.create(0));
        PreferenceStore session = alice.getSession();
        alice.loginAlice();
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // UserAction 22 passes no file name for a camera picture
        session.uploadPicture(null, new ByteArrayInputStream(picture), 1000L, "image/png", "bob", picture.length);
        // If nothing arrives within 10 seconds, next returns the string none, and the cast to
        // Object[] fails the test.
        Object[] sent = (Object[]) alice.next(10);
        assertEquals("bob", sent[1]);
        assertEquals(new Integer(37), sent[2]);
        String link = (String) sent[3];
        // The link is expected to end with the sender's name and the 1000 passed as third
        // argument, followed by a default picture name.
        assertTrue(link, link.endsWith("/pictures/alice/1000-picture.png"));
        session.download(link);
        Object[] got = (Object[]) alice.next(10);
        assertEquals(new Integer(0), got[1]);
        assertArrayEquals(picture, (byte[]) got[2]);
        session.logout(true);
    }
}
