package unnamed;

/**
 * sends ping packets to measure connections.  If pings fail then
 * we need to signal attempt to reconnect is required.
 */
final class TcpPinger extends Worker {
    
    private final TcpConnection connection;
    private boolean closed;
    
    /**
     *
     * @param connection
     */
    TcpPinger(TcpConnection connection) {
        this.connection = connection;
        this.closed = false;
    }
    
    public final void runPinger() {
        int reason = 2;
        Log.log("start run TCPCIRPinger",7);
        try {
            // Runs until the connection stops or close is called.
            while (this.connection.running && !closed) {
                if (TcpConnection.getSocket(this.connection) != null) {
                    Log.log("Trying to ping...", 7);
                    if (ping() == false) {
                        reason = 4;
                        Log.log("Reconnect("+reason+")...", 7);
                        //ping failed, let the connection reconnect
                        TcpConnection.reconnect(this.connection, reason);
                        // After a failed ping, a reconnect is triggered and the loop checks again
                        // without waiting.
                        continue;
                    }
                    if ((!this.connection.running || closed)) {
                        return;
                    }
                    Log.log("Pinger waiting()...", 7);
                    // close wakes this wait early.
                    waitForInterval(TcpConnection.getPingInterval(this.connection));
                }
            }
        } catch (Exception error) {
            Log.log("CIR-Error1\n"+error.getMessage(), 7);
            return;
        }
    }
    
    private synchronized void waitForInterval(long interval) throws InterruptedException
    {
        wait(interval);
    }
    
    /**
     * Synchronized so notifyAll holds the monitor that waitForInterval waits on.
     */
    public synchronized void close()
    {
        Log.log("closeMe()", 7);
        closed = true;
        try
        {
            this.notifyAll();
        }
        catch (Exception e)
        {
            Log.log("CIR-notifyAll\n"+e.getMessage(), 7);
        }
    }
    
    /**
     * Sends up to two PINGs, each followed by a wait of up to 10 seconds. Returns true only if
     * pingPending was cleared, either because the connection stopped or closed, or by other code
     * during the waits. False means it stayed set.
     */
    public synchronized boolean ping()
    {
        Log.log("ping()", 7);
        ConnectionPoller.pingPending = true;
        for (int x = 0; (x < 2) && (ConnectionPoller.pingPending); x++) {
            if ((this.connection.running) && (!closed)) {
                try {
                    Log.log("trying to ping()", 7);
                    TcpConnection.writeLine(this.connection, "PING");
                    waitForInterval(10000L);
                } catch (Exception e) {
                    Log.logException(this, e, "CIR @ writeLine3 : failed");
                }
            } else {
                ConnectionPoller.pingPending = false;
            }
        }
        if(!ConnectionPoller.pingPending){return true;}else{return false;}
    }
    
}
