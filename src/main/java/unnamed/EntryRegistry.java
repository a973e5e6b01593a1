package unnamed;

/**
 * Finds the room of a room key in an account's store, for the room screen (ScreenTask 36).
 */
public final class EntryRegistry {
    private static final EntryRegistry instance = new EntryRegistry();

    private EntryRegistry() {
    }

    public static EntryRegistry getInstance() {
        return instance;
    }

    /** The room with this key; the store makes an entry for a room it does not know yet. */
    public static ChatRoom findEntry(String roomKey, int id) {
        return AppContext.getStore(id).getRoom(roomKey, true);
    }
}
