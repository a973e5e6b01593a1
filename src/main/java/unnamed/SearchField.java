package unnamed;

/**
 * The filter field under the contact list. It never holds the focus: the list hands it every key
 * first, and each key it uses (a letter typed, deleted or cycled) makes the list filter again.
 * Bit 0x20000 keeps it always editable, so select and the arrows reach the list.
 */
public final class SearchField extends T9TextField {
    private ContactListener list;

    public SearchField(int screenId, int capacity, ContactListener list) {
        super(screenId, capacity, 0x20000, 0);
        this.list = list;
    }

    /** True when the key changed the filter text or the cursor; the list then filters again. */
    public final boolean keyPressed(int keyCode) {
        if (handleKeyPressed(keyCode)) {
            list.handleEvent(true);
            return true;
        }
        return false;
    }

    /**
     * Without a filter text, left and right go on to the list (the conversation bar, the accounts),
     * also when the field has the focus because the list is empty.
     */
    public final boolean handleKeyPressed(int keyCode) {
        if ((keyCode == -3 || keyCode == -4) && isEmpty()) {
            return false;
        }
        return super.handleKeyPressed(keyCode);
    }

    /** The field acts on presses only, so a released key goes on to the list. */
    public final boolean keyReleased(int keyCode) {
        return false;
    }
}
