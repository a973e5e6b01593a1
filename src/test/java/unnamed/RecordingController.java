/*
 * Serves as the account-0 controller for session tests. Each callback a test waits on appends a
 * string or record to a blocking queue, and the test thread reads them with next in the order the
 * session produced them. The constructor binds the controller to its session, and loginAlice signs
 * in and blocks until the loginDone event. Callbacks that no test waits on are left empty, so they
 * add nothing to the queue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A controller of account 0 that records its session's callbacks as events that the tests wait for. */
class RecordingController extends CommunityController {
    /**
     * A blocking queue, because callbacks arrive on the session's thread while the test thread
     * polls.
     */
    final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    RecordingController(PreferenceStore session) {
        super(0, session);
        // Binding registers this controller with the session so that its callbacks land here.
        session.bindAccount(this);
    }

    /** The next event within the seconds given, or "none". */
    Object next(int seconds) throws InterruptedException {
        Object e = events.poll(seconds, TimeUnit.SECONDS);
        // poll gives null on timeout; returning none instead lets assertEquals report a missed
        // event as a plain mismatch.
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

    public void onLoginError(int request) {
        // Records the session setting found at the failed request's index, not the index itself.
        events.add("loginError " + getSession().getSettingAt(request));
    }

    public void onNewMessage(String key) {
        events.add("message " + key);
    }

    public void onLogout() {
        events.add("logout");
    }

    public void onAuthorizationRequest(String contact) {
        events.add("asks " + contact);
    }

    public void onContactAdded(int request, String contact, boolean alert) {
        events.add("added " + contact);
    }

    public void onContactRemoved(int request, String contact) {
        events.add("removed " + contact);
    }

    public void onContactBlocked(int request, String contact, boolean permanently) {
        events.add("blocked " + contact + " " + permanently);
    }

    public void onContactUnblocked(int request, String contact, boolean permanently) {
        events.add("unblocked " + contact + " " + permanently);
    }

    public void onContactPropertiesReceived(java.util.Vector data, int request) {
        // The base handler runs first, and only then is element 2 of the received data recorded.
        super.onContactPropertiesReceived(data, request);
        events.add("properties " + data.elementAt(2));
    }

    public void onContactFailure(int request) {
        events.add("failed " + getSession().getSettingAt(request));
    }

    public void onBlockListDone() {
    }

    public void userDataUpdated() {
    }
}
