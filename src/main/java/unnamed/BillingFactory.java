package unnamed;

/**
 * Makes the protocol sessions: init starts the request queue and the protocol handler once, and
 * create gives the session of an account (-1 is the general one that the billing flows use).
 */
public final class BillingFactory {
    private BillingFactory() {
    }

    public static void init() {
        Connection2.getInstance();
    }

    /**
     * A new session of the account; replies are routed to the session of the account that sent
     * the last request.
     */
    public static PreferenceStore create(int account) {
        return new WvSession(account);
    }
}
