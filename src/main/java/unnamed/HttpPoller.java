package unnamed;

/**
 * The HTTP poller of one account: polls at the fast rate after activity, at the normal rate once
 * the fast-to-normal transition has passed, and asks for a keep-alive every KeepAlive ms.
 */
public final class HttpPoller extends ConnectionPoller {
    private final int account;
    private volatile boolean active = true;
    private long lastKeepAlive = System.currentTimeMillis();

    public HttpPoller(Connection2 listener, int account) {
        super(listener);
        this.account = account;
        start();
    }

    public void setActive(boolean active) {
        this.active = active;
        synchronized (this) {
            notifyAll();
        }
    }

    /** A finished transaction of the account: anything but an empty poll means activity. */
    public void send(CirRequest txn) {
        String reply = txn.getResponse();
        if (!"poll".equals(txn.getType()) || reply != null && reply.indexOf("<TransactionMode>Request") != -1) {
            resetPollTimer();
        }
    }

    public void poll() {
        while (active) {
            long delay = nextPollDelay;
            synchronized (this) {
                try {
                    wait(delay);
                } catch (InterruptedException e) {
                }
            }
            if (!active) {
                return;
            }
            elapsedSincePoll += delay;
            if (elapsedSincePoll >= fastNormalTransition) {
                nextPollDelay = normalPollRate;
            }
            if (suspended) {
                continue;
            }
            if (System.currentTimeMillis() - lastKeepAlive >= keepAliveInterval) {
                lastKeepAlive = System.currentTimeMillis();
                connection.keepAlive(account);
            }
            if (!connection.poll(account)) {
                active = false;
            }
        }
    }
}
