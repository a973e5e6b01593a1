package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A controller of account 0 that records its session's callbacks; each test records the ones it waits for. */
class RecordingController extends CommunityController {
    final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    RecordingController(PreferenceStore session) {
        super(0, session);
        session.bindAccount(this);
    }

    /** The next event within the seconds given, or "none". */
    Object next(int seconds) throws InterruptedException {
        Object e = events.poll(seconds, TimeUnit.SECONDS);
        return e == null ? "none" : e;
    }

    /** Signs alice in and waits until she is. */
    void loginAlice() throws InterruptedException {
        getSession().login("alice", "secret", 0, false);
        assertEquals("loginDone", next(10));
    }

    public void onTransactionState(int transaction, int state) {
    }

    public void onLoginDone() {
        events.add("loginDone");
    }

    public void onContactListUpdated() {
    }

    public void onContactsPresence(String[] contacts, int count) {
    }

    public void onBlockListDone() {
    }

    public void userDataUpdated() {
    }
}
