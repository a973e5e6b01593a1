package unnamed;

/**
 * A {@link Task} which carries an event with it.
 */
public final class EventTask extends Task {
    private Object event;
    private ActionListener listener;

    public EventTask(Object event) {
        super(false);
        this.event = event;
    }

    /**
     * When a listener is supplied, the event goes straight to it instead of to the active screen.
     */
    public EventTask(Object event, ActionListener listener) {
        super(false);
        this.event = event;
        this.listener = listener;
    }

    /**
     * Delivers the event to the listener, or to the active screen when no listener is set.
     */
    public final void run() {
        if (this.listener != null) {
            this.listener.onCommand(this.event);
        } else {
            BaseScreen currentScreen = AppController.getInstance().getActiveScreen();
            // If the active screen is not an ActionListener, the event is dropped without notice.
            if (currentScreen instanceof ActionListener) {
                ((ActionListener)currentScreen).onCommand(this.event);
            }
        }
    }
}
