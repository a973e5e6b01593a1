/*
 * Keeps one socket open to host:port for an account. It sends "HELO" with the service code, then
 * reads CRLF-terminated lines. Each complete line clears ConnectionPoller.pingPending, and a
 * "WVCI" line triggers listener.poll(account) while the connection is active. The reader thread
 * reconnects after an error, end of stream, or a reconnect() call, waiting at least one second
 * between attempts. A single TcpPinger created on the first connect writes through writeLine until
 * disconnect() ends the loop.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The TCP CIR channel of one account: it logs on with the session cookie, asks for a poll whenever
 * the server pushes a "WVCI" line, answers the pinger's PINGs through any line the server sends
 * back, and reconnects after a failed ping.
 */
public final class TcpConnection extends Thread {
    /**
     * Volatile because disconnect() clears it from another thread while run() and the reconnect
     * wait test it.
     */
    volatile boolean running = true;
    private final Connection2 listener;
    private final String host;
    private final int port;
    private final int account;
    private final String serviceCode;
    private SocketConnection socket;
    private OutputStream out;
    private TcpPinger pinger;
    /**
     * Read on the reader thread for every line; only lines seen while it is true can start a poll.
     */
    private boolean active = true;

    public TcpConnection(Connection2 listener, String host, int port, int account, String serviceCode) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.account = account;
        this.serviceCode = serviceCode;
        // The thread starts only after all final fields are set, because run() reads them
        // immediately.
        start();
    }

    static Object getSocket(TcpConnection conn) {
        return conn.socket;
    }

    static long getPingInterval(TcpConnection conn) {
        // Ignores the connection and returns the shared ConnectionPoller interval.
        return ConnectionPoller.keepAliveInterval;
    }

    static void writeLine(TcpConnection conn, String line) throws Exception {
        // Appends CRLF and flushes, so each line reaches the server at once.
        conn.out.write((line + "\r\n").getBytes());
        conn.out.flush();
    }

    /** Drops the socket; the reader loop then opens a new one. */
    static void reconnect(TcpConnection conn, int reason) {
        Log.log("TCP CIR reconnect, reason " + reason, 4);
        conn.closeSocket();
    }

    /** While inactive, pushed lines no longer ask for polls. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void disconnect() {
        running = false;
        closeSocket();
    }

    private synchronized void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socket = null;
    }

    public void run() {
        while (running) {
            try {
                SocketConnection s = (SocketConnection) Connector.open("socket://" + host + ":" + port);
                out = s.openOutputStream();
                InputStream in = s.openInputStream();
                // Published only after both streams are open. This lets closeSocket() and
                // reconnect() act on a fully opened socket.
                socket = s;
                // Created only once, so reconnects reuse the same pinger.
                if (pinger == null) {
                    pinger = new TcpPinger(this);
                    pinger.start();
                }
                writeLine(this, "HELO " + serviceCode);
                StringBuffer line = new StringBuffer();
                int c;
                while (running && (c = in.read()) != -1) {
                    if (c != '\n') {
                        if (c != '\r') {
                            line.append((char) c);
                        }
                        continue;
                    }
                    // Any complete line counts as proof the link is alive, whatever its content.
                    ConnectionPoller.pingPending = false;
                    if (active && line.toString().startsWith("WVCI")) {
                        listener.poll(account);
                    }
                    line.setLength(0);
                }
            } catch (Exception e) {
                Log.log("TCP CIR: " + e.getMessage(), 5);
            }
            closeSocket();
            if (running) {
                // Waits at least 1000 ms, even if the configured rate is lower, so a failing host
                // is not redialled in a tight loop.
                BasePoller.sleep(Math.max(ConnectionPoller.tcpCirReconnectRate, 1000));
            }
        }
        // The pinger is stopped only after disconnect() has ended the loop, not on each reconnect.
        if (pinger != null) {
            pinger.close();
        }
    }
}
