package unnamed;

/**
 * A common base class for connection pollers, holding the polling settings
 * that are shared by all pollers.
 */
public abstract class ConnectionPoller extends BasePoller
{
	public static String status = "";
	
	public static boolean cirSmsEnabled;

	/** Shared polling flags. */
	protected static boolean pingPending, cirPollingEnabled,
		polling, noPollEnabled = true,
		noPollStateEnabled = true;
	
	/** Whether the no-poll state has been set. */
	private static boolean noPollActive;
	
	/** Whether the poll rate override also replaces the normal poll rate. */
	private static boolean delayEnabled = true;
	
	/** The keep-alive interval. */
	protected static int keepAliveInterval;

	/**
	 * An accountCount of 0 means the account count has not been loaded yet.
	 */
	protected static int pollState, accountCount;
	
	/** Poll rates and transition times. */
	protected static long fastPollRate = 3000, normalPollRate = 7000,
		fastNormalTransition = 20000,
		cirCheckPointRate = 1000 * 60 * 30,
		normalNoPollTransition = 1000 * 60 * 30,
		tcpCirReconnectRate, pollRateOverride = -1;
	
	/** Connection status text for display. */
	protected static String statusText = "";
	
	/** The connection for which this poller will poll. */
	protected static Connection2 connection;
	
	/** Sleep interval, initially set to the fast poll rate */
	protected long nextPollDelay = fastPollRate;
	
	/** Amount of time since the last poll */
	protected long elapsedSincePoll = 0;
	
	/** Whether a wake has been requested */
	protected boolean wakeRequested;
	
	/** Whether the polling is suspended */
	protected boolean paused, suspended;
	
	/** The last error encountered during polling. */
	protected String lastError;
	
	/** Cached per-account "cirTCPEnabled" settings. */
	private static boolean[] tcpEnabledCache;
	
	/** Per-account TCP enabled flags set at runtime. */
	private static boolean[] tcpEnabledFlags;
	
	/**
	 * Constructs a new poller for the given connection.
	 * @param conn The connection for which this poller will poll.
	 */
	protected ConnectionPoller(Connection2 conn)
	{
		// Every new poller reloads these shared static settings for all pollers; each default is
		// the current value, so an absent setting keeps it.
		noPollStateEnabled = Settings.getInstance().getBoolean("NoPollStateEnabled",false);
		fastPollRate = Settings.getInstance().getInt("FastPollRate", (int) fastPollRate);
		normalPollRate = Settings.getInstance().getInt("NormalPollRate", (int) normalPollRate);
		fastNormalTransition = Settings.getInstance().getInt("FastNormalTransition", (int) fastNormalTransition);
		normalNoPollTransition = Settings.getInstance().getInt("NormalNoPollTransition", (int) normalNoPollTransition);
		cirCheckPointRate = Settings.getInstance().getLong("CIRCheckPointRate", cirCheckPointRate);
		Settings.getInstance().getInt("reconnectAttemptsCount", 3);
		tcpCirReconnectRate = Settings.getInstance().getInt("TCPCIRreconnectRate", 0);
		cirPollingEnabled = Settings.getInstance().getBoolean("cirPollingEnabled", true);
		connection = conn;
		keepAliveInterval = Settings.getInstance().getInt("KeepAlive", 180000);
		ensureAccountCount();
	}
	
	/**
	 * Initializes the account count and the SMS CIR setting on first use and
	 * returns the account count.
	 */
	private static int ensureAccountCount()
	{
		// Retries on every call while the session count is still 0.
		if (accountCount == 0)
		{
			accountCount = AppContext.accountCount;
			cirSmsEnabled = Settings.getInstance().getBoolean("cirSMSEnabled", false);
		}
		return accountCount;
	}	
	
	/** Returns the account count. */
	public static final int getAccountCount()
	{
		return ensureAccountCount();
	}
	
	/** Sets the suspended status for the poller manually. */
	public final void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
	
	/**
	 * Resets the poll timer to the fast poll rate and wakes waiting threads.
	 */
	protected final void resetPollTimer()
	{		
		elapsedSincePoll = 0;
		// Reset before notifyAll so a thread woken from wait() on this poller sees the fast rate.
		nextPollDelay = fastPollRate;
		
		synchronized (this)
		{
			notifyAll();
		}
	}
	
	/**
	 * Polls and then marks a wake as requested.
	 */
	public final void wake()
	{
		// poll() runs on the calling thread before the flag is set.
		poll();
		this.wakeRequested = true;
	}
	
	/**
	 * Sets the poll rate override, which also replaces the normal poll rate
	 * when enabled.
	 */
	public static final void setPollRateOverride(long pollOverride)
	{
		pollRateOverride = pollOverride;
		// delayEnabled is only ever true here, so the override always replaces the normal poll
		// rate too; the default override is -1.
		if (delayEnabled)
		{
			normalPollRate = pollRateOverride;
		}
	}
	
	public final void requestWake()
	{
		this.wakeRequested = true;
	}
	
	/**
	 * Create and return a CirRequest initialized with the given flags, the
	 * last error and the current time.
	 * @param flags Flags to initialize the CirRequest with.
	 * @return A suitably initialized CirRequest.
	 */
	protected CirRequest createRequest(int flags)
	{
		int requestId = SessionManager.getInstance().nextRequestId();
		CirRequest req = new CirRequest(requestId);
		
		req.setFlags(flags);
		req.setError(this.lastError);
		req.setTimestamp(System.currentTimeMillis());
		
		req.addHeader("CIR");
		
		req.addHeader(CirRequest.getDefaultHeader());
		
		return req;
	}
	
	/**
	 * The polling mechanism of the subclasses.
	 */
	public abstract void poll();
	
	/**
	 * Marks the no-poll state as set; the argument is not used.
	 */
	protected static void setNoPollState(boolean active)
	{
		// Once set, nothing in this class clears it.
		noPollActive = true;
	}
	
	/**
	 * Returns whether the no-poll state has been set.
	 */
	protected static boolean isNoPollState()
	{
		return noPollActive;
	}
	
	/** Returns whether TCP CIR is enabled in the settings for the given account. */
	public static final boolean isTcpEnabled(int account)
	{
		if (tcpEnabledCache == null)
		{
			// Sized from accountCount without ensureAccountCount(), so the count must already be
			// loaded; settings are read once and later changes are not seen.
			tcpEnabledCache = new boolean[accountCount];	
			for (int i = 0; i < accountCount; i++)
			{
				tcpEnabledCache[i] = Settings.getInstance().getBoolean(i, "cirTCPEnabled", true);
			}
		}
		return tcpEnabledCache[account];
	}
	
	/**
	 * Sets the runtime TCP flag for the given account.
	 */
	public static void setTcpEnabled(int account, boolean enabled)
	{
		if (tcpEnabledFlags == null)
		{
			// Independent of the settings cache; every account starts false until set here.
			tcpEnabledFlags = new boolean[ensureAccountCount()];
		}

		tcpEnabledFlags[account] = enabled;
	}
	
	/**
	 * Returns the runtime TCP flag for the given account.
	 */
	public static boolean isTcpEnabledFor(int account)
	{
		if (tcpEnabledFlags == null)
		{
			tcpEnabledFlags = new boolean[ensureAccountCount()];
		}
		return tcpEnabledFlags[account];
	}
}
