package unnamed;

import java.util.Vector;

/**
 * The chat thread with one contact or room. Its messages are read in order with nextMessage,
 * which goes on after the last message read on the previous pass; markRead starts again from the
 * first.
 */
public final class ChatEntry {

    /** Element 0 is the own id, element 1 the key of the contact or room. */
    Vector parts = new Vector();
    /** The StoredMessages, oldest first. */
    Vector messages = new Vector();
    int unreadCount = 0;
    /** Time of the last message, null while there is none. */
    Long lastTime = null;
    private int position = 0;

    public StoredMessage nextMessage() {
        if (position >= messages.size())
            return null;
        return (StoredMessage) messages.elementAt(position++);
    }

    /** Clears the unread count and starts the next pass at the first message. */
    public void markRead() {
        unreadCount = 0;
        position = 0;
    }

    /** How many messages have been read. */
    public int getReadState() {
        return position;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public Vector getParts() {
        return parts;
    }
}
