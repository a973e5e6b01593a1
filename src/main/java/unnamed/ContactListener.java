package unnamed;

/**
 * Told when what a contact list shows may have changed (the roster, or the search text).
 */
public interface ContactListener {
    /** force: rebuild and repaint now when showing; otherwise at the next paint. */
    void handleEvent(boolean force);
}
