package unnamed;

/**
 * Receives the events (Strings such as "OK", "BACK", "SEND") that soft keys and menu items carry
 * through an EventTask.
 */
public interface ActionListener {
    void onCommand(Object event);
}
