package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The protocol codec: turns request payloads into the bytes sent over HTTP and reply bytes back
 * into text, and is the one "Protocol" transaction handler and poll listener that hands each
 * reply, upload, download and poll tick to the session of its account.
 */
public final class Connection2 implements TransactionHandler {
    /** Separates the user name from the domain in an id. */
    public static final char DOMAIN_SEPARATOR = '@';
    /** Whether each written request body is flushed at once. */
    public static boolean flushOnWrite = true;

    /** The sessions by account index + 1 (slot 0 is the general, account -1 session). */
    private static WvSession[] sessions = new WvSession[1];
    private static Connection2 instance;

    private Connection2() {
    }

    /**
     * Starts the request queue once and registers the codec as the "Protocol" handler and as the
     * listener of the session manager's pollers.
     */
    static synchronized Connection2 getInstance() {
        if (instance == null) {
            instance = new Connection2();
            Transport transport = Transport.getInstance();
            Transport.registerHandler(instance, "Protocol");
            transport.start();
            SessionManager.getInstance().setListener(instance);
        }
        return instance;
    }

    static synchronized void register(int account, WvSession session) {
        if (account + 1 >= sessions.length) {
            WvSession[] grown = new WvSession[account + 2];
            System.arraycopy(sessions, 0, grown, 0, sessions.length);
            sessions = grown;
        }
        sessions[account + 1] = session;
    }

    static synchronized WvSession getSession(int account) {
        return account + 1 < sessions.length && account >= -1 ? sessions[account + 1] : null;
    }

    public static Object encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static String decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** A room id without the "wv:" scheme and without the owner part before its first '/'. */
    public static String normalize(String roomKey) {
        String key = roomKey.startsWith("wv:") ? roomKey.substring(3) : roomKey;
        int slash = key.indexOf('/');
        return slash > 0 ? key.substring(slash) : key;
    }

    public void onSuccess(CirRequest request) {
        WvSession session = getSession(request.getChannel());
        if (session != null) {
            session.onReply(request, request.getResponse());
        }
    }

    public void onFailure(CirRequest request) {
        WvSession session = getSession(request.getChannel());
        if (session != null) {
            session.onReply(request, null);
        }
    }

    public void dispatch(CirRequest request) {
        WvSession session = getSession(request.getChannel());
        if (session != null) {
            session.onTransfer(request);
        }
    }

    /** A poll tick of the account's poller; returns false once the account has no session. */
    boolean poll(int account) {
        WvSession session = getSession(account);
        return session != null && session.poll();
    }

    /** The keep-alive tick of the account's poller. */
    void keepAlive(int account) {
        WvSession session = getSession(account);
        if (session != null) {
            session.keepAlive();
        }
    }
}
