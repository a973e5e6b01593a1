package unnamed;

/**
 * Singleton with one TcpConnection and one HttpPoller slot per state, sized by
 * ConnectionPoller.getStateCount().
 */
public final class SessionManager
{
    private static SessionManager instance = null;

    private TcpConnection[] channels;
    private HttpPoller[]      pollers;

    private Connection status;

    private Connection2         listener;
    private int                  cursor;
    private int lastRequestId;

    private SessionManager()
    {
        channels = new TcpConnection[ConnectionPoller.getStateCount()];
        pollers = new HttpPoller[ConnectionPoller.getStateCount()];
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

    public final void openChannel(String hostName, int portNumber, int state, String serviceCode)
    {
        // No channel is opened before setListener supplies a listener.
        if (listener == null)
            return;
        // At most one channel per state: while a slot is filled, later calls are ignored until
        // closeChannel clears it.
        if (channels != null && channels[state] == null)
            if (ConnectionPoller.isTcpEnabled(state))
                channels[state] = new TcpConnection(listener, hostName, portNumber, state, serviceCode);
    }

    public final void showStatus(int state, String message)
    {
        // The first call creates the Connection; later calls update only for a non-empty message,
        // but always refresh.
        if (status == null)
        {
            status = new Connection(listener, message, state);
        }
        else
        {
            if (message != null && message.length() > 0)
                status.update(state, message);
            status.refresh();
        }
    }

    public final void dismiss(int state)
    {
        boolean dismissed;
        // status is closed only when update(state, null) returns true.
        if (status != null && (dismissed = status.update(state, null)))
        {
            status.close();
        }
    }

    public final void closeChannel(int state)
    {
        if (channels != null && channels[state] != null)
        {
            channels[state].disconnect();
            channels[state].setActive(false);
            // Clearing the slot lets openChannel create a new channel for this state.
            channels[state] = null;
        }
    }

    public final void setChannelEnabled(int state, boolean active)
    {
        if (channels != null && channels[state] != null)
            channels[state].setActive(active);

        if (pollers != null && pollers[state] != null)
        {
            if (active)
                pollers[state].setActive(true);
            else
                closePolling(state);
        }
        // The cast requires status to be a ConnectionPoller here.
        if (active && status != null && ConnectionPoller.isNoPollState())
            ((ConnectionPoller) status).setSuspended(active);
    }

    public static void setIndexedFlag(int state, boolean flag)
    {
        ConnectionPoller.setTcpEnabled(state, flag);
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
        int capacityValue;
        return capacityValue = Connection.getCapacity();
    }

    public final boolean handleSoftKey(int state)
    {
        // This and the next two methods require showStatus to have run first.
        return status.handleSoftKey(state);
    }

    public final void cancel(int index)
    {
        status.cancel(index);
    }

    public final void setAllowed(boolean allow)
    {
        status.setAllowed(allow);
    }

    public final void startPolling(int channel)
    {
        boolean enabled = Settings.getInstance().getBoolean(channel, "HTTPPollingEnabled", true);

        if (listener != null && enabled && pollers != null && pollers[channel] == null)
            pollers[channel] = new HttpPoller(listener, channel);
    }

    public final void closePolling(int state)
    {
        if (pollers != null && pollers[state] != null)
        {
            pollers[state].setActive(false);
            pollers[state] = null;
        }
    }

    public final void dispatch(CirRequest txn)
    {
        // Channel -1 means no poller, so the transaction is dropped.
        if (pollers != null && txn.getChannel() != -1 && pollers[txn.getChannel()] != null)
            pollers[txn.getChannel()].send(txn);
    }
}
