/*
 * Holds per-account connection slots and one shared status Connection, and creates each of them
 * lazily. openChannel and startPolling fill an empty slot only after setListener has supplied a
 * Connection2. closeChannel and closePolling deactivate a slot and null it so that it can be
 * filled again. setChannelEnabled switches the channel and the poller of one account together, and
 * dispatch routes a CirRequest to the poller of its channel. setTcpEnabled and setDelay only
 * forward to ConnectionPoller.
 */
package unnamed;

/**
 * Singleton with one TcpConnection and one HttpPoller slot per account, sized by
 * ConnectionPoller.getAccountCount().
 */
public final class SessionManager
{
    private static SessionManager instance = null;

    private TcpConnection[] channels;
    private HttpPoller[]      pollers;

    /**
     * Created by the first showStatus call; handleSoftKey, cancel and setAllowed use it without a
     * null check, so showStatus must have run before them.
     */
    private Connection status;

    private Connection2         listener;
    private int                  cursor;
    /**
     * Backs nextRequestId, whose increment runs under the instance lock, so two threads never
     * receive the same id.
     */
    private int lastRequestId;

    private SessionManager()
    {
        // Both arrays are indexed by account number, so every account argument must be below
        // getAccountCount() or indexing throws ArrayIndexOutOfBoundsException.
        channels = new TcpConnection[ConnectionPoller.getAccountCount()];
        pollers = new HttpPoller[ConnectionPoller.getAccountCount()];
    }

    public static SessionManager getInstance()
    {
        if (instance == null)
            instance = new SessionManager();
        return instance;
    }

    public final void setListener(Connection2 listener)
    {
        this.listener = listener;
    }

    public final void openChannel(String hostName, int portNumber, int account, String serviceCode)
    {
        if (listener == null)
            return;
        // At most one channel per account: while a slot is filled, later calls are ignored until
        // closeChannel clears it.
        if (channels != null && channels[account] == null)
            if (ConnectionPoller.isTcpEnabled(account))
                channels[account] = new TcpConnection(listener, hostName, portNumber, account, serviceCode);
    }

    public final void showStatus(int account, String message)
    {
        // The first call builds the status from this message; later calls pass on only a non-empty
        // message and always refresh.
        if (status == null)
        {
            status = new Connection(listener, message, account);
        }
        else
        {
            if (message != null && message.length() > 0)
                status.update(account, message);
            status.refresh();
        }
    }

    public final void dismiss(int account)
    {
        // status is closed only when update(account, null) returns true.
        if (status != null && status.update(account, null))
        {
            status.close();
        }
    }

    public final void closeChannel(int account)
    {
        if (channels != null && channels[account] != null)
        {
            channels[account].disconnect();
            channels[account].setActive(false);
            // Clearing the slot lets openChannel create a new channel for this account.
            channels[account] = null;
        }
    }

    public final void setChannelEnabled(int account, boolean active)
    {
        if (channels != null && channels[account] != null)
            channels[account].setActive(active);

        if (pollers != null && pollers[account] != null)
        {
            // Disabling goes through closePolling, so the poller is also dropped from its slot
            // rather than only paused.
            if (active)
                pollers[account].setActive(true);
            else
                closePolling(account);
        }
        // Reached only with active true, so setSuspended is always passed true here.
        if (active && status != null && ConnectionPoller.isNoPollState())
            status.setSuspended(active);
    }

    public static void setTcpEnabled(int account, boolean flag)
    {
        ConnectionPoller.setTcpEnabled(account, flag);
    }

    public final void setCursor(int index)
    {
        cursor = index;
    }

    public final int getCursor()
    {
        return cursor;
    }

    /** A new id, unique in the application run, for a request or transaction. */
    public final synchronized int nextRequestId()
    {
        return ++lastRequestId;
    }

    public static void setDelay(long delay)
    {
        ConnectionPoller.setPollRateOverride(delay);
    }

    public static int getCapacity()
    {
        new Connection();
        return Connection.getCapacity();
    }

    public final boolean handleSoftKey(int account)
    {
        return status.handleSoftKey(account);
    }

    public final void cancel(int account)
    {
        status.cancel(account);
    }

    public final void setAllowed(boolean allow)
    {
        status.setAllowed(allow);
    }

    public final void startPolling(int channel)
    {
        // A poller is created only when this channel's HTTPPollingEnabled setting is true, a
        // listener is set and the slot is empty.
        boolean enabled = Settings.getInstance().getBoolean(channel, "HTTPPollingEnabled", true);

        if (listener != null && enabled && pollers != null && pollers[channel] == null)
            pollers[channel] = new HttpPoller(listener, channel);
    }

    public final void closePolling(int account)
    {
        if (pollers != null && pollers[account] != null)
        {
            pollers[account].setActive(false);
            pollers[account] = null;
        }
    }

    public final void dispatch(CirRequest txn)
    {
        // A request with channel -1, or for a channel with no poller, is dropped without any
        // signal to the caller.
        if (pollers != null && txn.getChannel() != -1 && pollers[txn.getChannel()] != null)
            pollers[txn.getChannel()].send(txn);
    }
}
