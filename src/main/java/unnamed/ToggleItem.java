package unnamed;

/**
 * A screen whose focused entry can be switched on or off from its menu (UserAction 52/53), and
 * whose entry or marked entries are added as contacts by "Add entry" (UserAction 17).
 */
public interface ToggleItem {
    /** What "Add entry" adds: a Contact2, or the marked phone-book entries. */
    Object getContact();

    void setActive(boolean active);
}
