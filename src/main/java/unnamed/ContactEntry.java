package unnamed;

/**
 * A room or a room invitation as a row of the contact list.
 */
public interface ContactEntry {

    /** The room key. */
    public String getId();

    public String getName();

    public String getRoomName();

    public boolean isJoined();

    public boolean isInvitation();

    /** The user who sent the invitation. */
    public String getSender();

    public boolean hasNewMessages();

    /** The text shown under a joined room, or null. */
    public String getInfo();

    public void setRead(boolean read);
}
