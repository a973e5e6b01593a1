/*
 * Runs billing in three flows: pre-login and idle-exit, which use a store made by BillingFactory,
 * and in-session billing for one community, which uses that community's store from AppContext. The
 * static preLogin and idleExit flags are shared by every instance, and isActive reads them to pick
 * both the store and how prompts open. startPreLogin or startIdleExit sets a flag and creates the
 * store. onBillingOk and onBillingFailed then go through onBillingRequest, which builds a message
 * from the record at requestId and shows a dialog or screen. finish clears this state, drops the
 * cached instance and queues the next task for whichever flow was running.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the billing flows of a community: pre-login, idle exit and in-session billing.
 */
public final class BillingController {

	/**
	 * Application context shared by all controllers; finish refreshes it and startIdleExit saves
	 * the last billing check time through it.
	 */
	private static AppContext context = AppContext.getInstance();
	/**
	 * Shared by every instance, and each constructor sets both back to false, so creating any
	 * controller ends a running pre-login or idle-exit flow.
	 */
	private static boolean preLogin = false, idleExit = false;
	private int communityId;
	/**
	 * Slot 0 holds the general controller (community -1) and slot i+1 holds community i, hence the
	 * size of accountCount+1.
	 */
	private static BillingController[] instances = new BillingController[AppContext.accountCount+ 1];
	/**
	 * The first prompt of a session goes through a dialog and sets this; later prompts replace the
	 * screen directly. finish resets it.
	 */
	private boolean promptShown = false;
	private PreferenceStore store = null;
	private CommunityController account;
	/**
	 * Keeps its initial -1, the general-billing id, so prompts from onBillingRequest during active
	 * flows open for general billing.
	 */
	private int targetId = -1;
	/**
	 * Index of the store record that buildMessage reads; set from the store's total count when a
	 * flow starts, replaced by each onBillingRequest, and -1 after resetState.
	 */
	private int requestId;
	/**
	 * Screen captured before the first billing prompt, so finish can put it back.
	 */
	private BaseScreen billingScreen;
	/**
	 * showBillingPrompt uses imEnabled when the community store is loaded and loginEnabled when it
	 * is not.
	 */
	private boolean imEnabled, loginEnabled;

	/**
	 * Returns a BillingController object
	 * @param communityId Community ID. For general billing, the ID is -1
	 * @return BillingController object
	 */
	public static BillingController getInstance(int communityId) {
		// communityId must be in -1..accountCount-1, or the array index is out of range.
		if (instances[communityId + 1] == null) {
			// Created lazily, so the constructor (and its reset of the shared flags) runs only on
			// first use of a slot or after finish cleared it.
			instances[communityId + 1] = new BillingController(communityId);
		}
		return instances[communityId+1];
	}

	private BillingController(int communityId) {
		preLogin = false;
		idleExit = false;
		this.communityId = communityId;
		// General billing: everything enabled
		if (communityId == -1) {
			imEnabled = true;
			loginEnabled = true;
		}
		else {
			// Both default to true when the community has no setting.
			imEnabled = Settings.getInstance().getBoolean(communityId, "billingIMEnabled",true);
			loginEnabled = Settings.getInstance().getBoolean(communityId, "billingLoginEnabled", true);
		}
		
	}

	/**
	 * Hands the vector to findInVector on the active flow's store with true, or on the community
	 * store with false, then shows a progress prompt (type 4, progressMode 0, empty command line).
	 */
	public final void sendMessages(Vector messages) {
		String messageText;
		if (isActive()) {
			store.findInVector(messages, true);
			messageText = Strings.get(Strings.PROGRESS_TEXT);
		}
		else {
			messageText = Strings.get(communityId, Strings.COMMUNITY_PROGRESS_TEXT);
			PreferenceStore prefs = AppContext.getStore(communityId);
			prefs.findInVector(messages, false);
		}

		Hashtable args;
		(args = new Hashtable()).put("messageText", messageText);
		args.put("progressMode", new Integer(0));
		args.put("commandLine", new Command2(null, null));
		showPrompt(communityId, 4, args, 1);
	}

	/**
	 * Only a missing or empty billingURL ends the flow here, and it ends as a failure through
	 * finish(false).
	 */
	private void showBillingPrompt(boolean connectionLost) {
		// Captured only once, so later prompts do not overwrite the screen that finish restores.
		if (billingScreen == null) {
			billingScreen = (BaseScreen) AppContext.getScreen(communityId);
		}
		
		boolean hasUrl = !Settings.getInstance().getString(communityId, "billingURL", "").equals("");
		if(!hasUrl) 
		{
			Log.log("Billing: no billing URL", 4);
			finish(false);
			return;
		}
		PreferenceStore prefs = AppContext.getStore(communityId);
		StoredMessage message;
		// A null message is only logged; no prompt is shown and the flow stays open.
		if ((message = buildMessage(connectionLost)) != null) {
			
			Hashtable args;
			(args = new Hashtable()).put("message", message);
			String title;
			if (Settings.getInstance().getBoolean(communityId, "isGeneralBillingTitle", true)) {
				title = Strings.get(Strings.BILLING_TITLE);
			}
			else {
				title = Strings.get(communityId, Strings.COMMUNITY_BILLING_TITLE);
			}
			args.put("title", title);
			args.put("text", prefs.getKeyAt(902));
			Command2 cmdLine;
			// Example: with the store loaded and billingIMEnabled false, the command runs user
			// action 56 instead of opening screen 23.
			boolean isBillingEnabled = prefs.isLoaded()?imEnabled:loginEnabled;	
			
			if(isBillingEnabled)
			{
				cmdLine = new Command2(new MenuEntry(Strings.get(communityId,
						Strings.BILLING_COMMAND), new ScreenTask(communityId,
								23, args)), null);
			}
			else
			{
				Log.log("Billing: Billing is disabled for this scenario", 4);
				cmdLine = new Command2(new MenuEntry(Strings.get(communityId,
						Strings.BILLING_COMMAND), new UserAction(communityId, 56)), null);
			}
			args.put("cmdLine", cmdLine);
			// A repeat prompt skips the dialog and runs screen task 23 with the same argument
			// table.
			if (promptShown) {
				Task.execute(new ScreenTask(communityId, 23, args));
			}
			else {
				promptShown = true;
				Dialogs.getInstance().show(communityId, 16, true, args);
			}
			
		}
		else {
			Log.log("Billing: onBillingRequest --> Strange: TextMessage is null.", 5);
		}
	}

	/**
	 * Uses whatever requestId is current, with connectionLost false.
	 */
	public final void requestBilling() {
		showBillingPrompt(false);
	}

	/**
	 * Stores requestId first so buildMessage reads that record. In-session billing goes through
	 * the error dialog or showBillingPrompt; active flows open screen 23 through showPrompt.
	 */
	private void onBillingRequest(int requestId, boolean connectionLost) {
		this.requestId = requestId;
		Log.log("Billing: onBillingRequest. Community ID:" + communityId +
				". ID:" + requestId + ". Connection Lost Error? " + connectionLost, 4);
		if (!preLogin&& !idleExit) {
			PreferenceStore prefs = AppContext.getStore(communityId);
			
			boolean showErrorOnLoginAskBilling = Settings.getInstance().getBoolean(communityId, "showErrorOnLoginAskBilling", false);
			// The error dialog is only wanted while the community store is not yet loaded.
			showErrorOnLoginAskBilling = showErrorOnLoginAskBilling && !prefs.isLoaded() ;
			
			boolean hasUrl = !Settings.getInstance().getString(communityId, "billingURL", "").equals("");
			// Without a billing URL, or when the error is to be shown, show the error message instead
			if(!hasUrl||showErrorOnLoginAskBilling )
			{
				// only the first time, and not after a lost connection
				if (!promptShown && !connectionLost){					
					
					Hashtable args;
					(args = new Hashtable()).put("message", new StoredMessage());
					args.put("title", Strings.get(communityId, Strings.COMMUNITY_BILLING_TITLE));
					String info = Strings.get(communityId,Strings.BILLING_ERROR_TEXT);
									
					args.put("text",info);
					Command2 cmdLine;
						
					cmdLine = new Command2(new MenuEntry(Strings.get(communityId,
							Strings.BILLING_COMMAND), new UserAction(communityId, 62)), null);
					args.put("cmdLine", cmdLine);
					// Since promptShown is now true, a later request skips this dialog and reaches
					// showBillingPrompt, which calls finish(false) when the URL is missing.
					Dialogs.getInstance().show(communityId, 16, true, args);
					promptShown = true;
					return;
				}
			}
			showBillingPrompt(connectionLost);
		}
		else {
			// Active flows open screen 23 for targetId through showPrompt, with mode 1.
			Hashtable args = new Hashtable();
			StoredMessage message = buildMessage(connectionLost);
			if (!connectionLost&& message.isFlagged()) {
				if (message == null) {
					Log.log("Billing: onBillingRequest --> Strange: TextMessage is null.", 5);
		    		return;
		    	}
		    	if (!message.isFlagged()) {
		    		args.put("message", message);
		    		showPrompt(targetId, 23, args, 1);
		    	}
		    	else {
		    		promptShown = true;
		    		args.put("message", message);
		    		args.put("messageTitle", Strings.get(Strings.BILLING_TITLE));
		    		args.put("messageText", message.getSender());
		    		showPrompt(targetId, 23, args, 1);
		    	}
			}
			else {	
				// After a lost connection the message carries the error text and code as its
				// sender.
				args.put("message", message);
	    		showPrompt(targetId, 23, args, 1);
				
			}
		}
	}

	/**
	 * Connection is treated as intact, so the record at requestId itself is shown.
	 */
	public final void onBillingOk(int requestId) {
		onBillingRequest(requestId, false);
	}

	/**
	 * Sets preLogin before the enabled check so that finish takes the pre-login branch even when
	 * the flow is disabled.
	 */
	public final void startPreLogin() {
		Log.log("Billing: pre login billing process started", 4);
		preLogin = true;
		// Makes getInstance(0) return the same controller as getInstance(-1) for the rest of the
		// flow; finish clears slot 1 again.
		if (AppContext.accountCount > 0) instances[1] = instances[0];

		if (!Settings.getInstance().getBoolean("generalBillingEnabled", false)) {
			Log.log("Billing: pre login billing is disabled", 4);
			// A disabled pre-login counts as success and continues with user action 1.
			finish(true);
			return;
		}

		BillingFactory.init();
		store = BillingFactory.create(0);
		account = new CommunityController(0, store);
		store.bindAccount(account);
		// Starts requestId at the store's total record count.
		requestId = store.getTotalCount();
	}

	// Clears everything about the attempted billing session.
	private void resetState() {
		store = null;
		account = null;
		preLogin = false;
		idleExit = false;
		// -1 marks that no record is selected.
		requestId = -1;
	}
	
	/**
	 * Common end point of all billing flows.
	 * @param result whether billing succeeded
	 */
	public final void finish(boolean result) {
		// Drops this controller from the cache so the next getInstance builds a fresh one; when
		// accountCount is 0 the slot is kept.
		promptShown = false;
		if (AppContext.accountCount > 0) instances[communityId + 1] = null;
		
		// First check if PreLogin was running, before looking for any other reason to finish
		if (preLogin) {
			// Removes the alias made by startPreLogin.
			if (AppContext.accountCount > 0) instances[1] = null;
			
			billingScreen = null;
			resetState();	
			if (result) {
				Log.log("Billing: pre login billing process done successfully", 4);
				// Success continues with user action 1; failure runs screen action 0.
				Task.execute(new UserAction(-1, 1));
			}
			else {
				Log.log("Billing: pre login billing process failed. Exiting", 4);
				Task.execute(new ScreenActionTask(0));
			}
		}
		// No? Then is Idle Exit running?
		else if (idleExit) {
			// Removes the alias made by startIdleExit.
			if (AppContext.accountCount > 0) {
				instances[1] = null;
			}
			billingScreen = null;
			resetState();	
			if (result) {
				Log.log("Billing: Exit Idle billing process done successfully", 4);
				Task.execute(new UserAction(-1, 67));
			}
			else {
				Log.log("Billing: Exit Idle billing process failed. Exiting", 4);
				Task.execute(new ScreenActionTask(0));
			}
		}
		// In this case, a community account was running
		else {
			if (result) {
				Log.log("Billing: billing process done successfully", 4);
				// Restores the saved screen unless none was saved or it is an alert, in which case
				// user action 2 runs for the community.
				if (billingScreen != null && !(billingScreen instanceof AlertScreen)) {
					AppContext.setScreen(communityId, billingScreen);
					billingScreen = null;
					context.refresh();
				}
				else {
					Task.execute(new UserAction(communityId, 2));
				}
			}
			else {
				Log.log("Billing: billing process failed", 4);
				// On failure from an alert: a loaded store makes the community active again,
				// otherwise screen 2 opens; any other saved screen is restored.
				if (billingScreen instanceof AlertScreen) {
					if (AppContext.getStore(communityId).isLoaded()) {
						AppContext.setActiveId(communityId);
						context.refresh();
					}
					else {
						showPrompt(communityId, 2, null, 1);
					}
				}
				else {
					AppContext.setScreen(communityId, billingScreen);
					billingScreen = null;
					context.refresh();
				}
			}
		}
	}

	/**
	 * True while either the pre-login or the idle-exit flow is running.
	 */
	public static boolean isActive() {
		if (preLogin || idleExit) return true;
		else return false;
	}


	/**
	 * During active flows the prompt opens as a new screen with mode passed to openNew; in session
	 * it opens for the community and mode is used as the transition.
	 */
	public static void showPrompt(int communityId, int promptType, Hashtable args, int mode) {
		if (isActive()) {
			AppContext.getInstance().openNew(promptType,args,mode);
		}
		else {
			AppContext.getInstance().open(communityId, promptType, args);
			AppContext.getInstance().transition(mode);
		}
	}

	public final void onBillingFailed(int id) {
		onBillingRequest(id, true);
	}

	/**
	 * Reads from the active flow's store or the community store. A lost connection yields a new
	 * message whose sender is the key text followed by its code, e.g. code 7 gives "<text>(7)";
	 * otherwise the record at requestId is returned.
	 */
	private StoredMessage buildMessage(boolean connectionLost) {
		PreferenceStore prefs;
		if (isActive()) {
			prefs = this.store;
		}
		else {
			prefs = AppContext.getStore(communityId);
		}

		StoredMessage t;
		if (connectionLost) {
			int code = prefs.getSettingAt(requestId);
			String createdOn = prefs.getKeyAt(code) + "(" + code + ")";
			t = new StoredMessage();
			t.setSender(createdOn);
		}
		else {
			t = prefs.getRecordAt(requestId);
		}
		return t;
	}
	
	/**
	 * Reads the settings and elapsed time first, then returns at once if idle exit is already
	 * running, so repeated calls do not restart it.
	 */
	public final void startIdleExit() {
		Log.log("Billing: Exit Idle billing process started", 4);
		boolean isEnabled = Settings.getInstance().getBoolean("BillingOnIdleExitEnabled", false);
		long timePassed = System.currentTimeMillis()- context.getLastBillingCheck();
		// Default rate is 1380*1000 = 1,380,000 ms, i.e. 23 minutes between checks.
		int delay = Settings.getInstance().getInt("IdleBillingCheckRate", 1380*1000);

		if (idleExit) return;
		idleExit = true;
		// Aliases slot 1 to the general controller, as startPreLogin does.
		if (AppContext.accountCount > 0) instances[1] = instances[0];
		
		// Only proceed if it is enabled AND sufficient time has passed since last billing check
		if (!isEnabled || timePassed < delay) {
			Log.log("Billing: Idle Exit billing is disabled OR Not time for Billing2IdleOut", 4);
			// Skipping counts as success, so finish runs user action 67.
			finish(true);
			return;
		}

		// The check time is saved before the prompt, so another idle exit within the rate is
		// skipped even if this one fails.
		context.setLastBillingCheck(System.currentTimeMillis());
		context.save();
		String messageText = Strings.get(Strings.PROGRESS_TEXT);

		Hashtable args;
		(args = new Hashtable()).put("messageText", messageText);
		args.put("progressMode", new Integer(0));
		args.put("commandLine", new Command2(null, null));
		// Progress prompt with mode 0.
		showPrompt(communityId, 4, args, 0);

		// Unlike pre-login (0), idle exit builds its store and account with -1.
		store = BillingFactory.create(-1);
		account = new CommunityController(-1, store);
		store.bindAccount(account);
		requestId = store.getTotalCount();
	}
}
