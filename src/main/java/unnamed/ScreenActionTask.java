package unnamed;

/**
 * A task for performing general screen-related actions.
 */
public final class ScreenActionTask extends Task
{
	/** The desired action. */
	private int action;

	/**
	 * Constructs a new task with the given screen action.
	 * @param action The desired action.
	 */
	public ScreenActionTask(int action)
	{
		super(false);
		
		this.action = action;
	}
	
	/**
	 * When run, performs the desired action.
	 */
	public final void run()
	{
		// Codes 0, 2, 3 and 4 are handled; any other code does nothing.
		switch (action)
		{
			case 0:
			{
				AppContext.getInstance().exit();
				break;
			}

			case 2:
			{
				Log.log("Back to previous screen", 2);
				AppController.getInstance().goBack();
				break;
			}
			
			case 3:
			{
				Log.log("Hiding Layers...", 2);
				AppController.getInstance().hideLayers();
				break;
			}
		
			case 4:
			{
				AppContext.getInstance().showHome();
				break;
			}
			
			default: break;
		}
	}
}
