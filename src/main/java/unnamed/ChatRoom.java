/*
 * Holds one group chat room's settings and member set, and serializes them to and from a record
 * stream. write and read must stay in step: name, display name, private flag, a one-byte member
 * count followed by that many nicknames, a permissions block, then server, password, key and url.
 * An absent string is written as empty text and read back as null. Session state such as the
 * joined, invitation and new-message flags lives only in fields and is never written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *@class Multi User Chat Rooms for group messaging
 */

public final class ChatRoom implements ContactEntry, CommunityListener {
    
    String name = null;
    String displayName = null;
    boolean isPrivate = false;
    /**
     * Maps each nickname to itself, so adding a nickname already present still leaves one entry;
     * getMembers copies the values into a new Vector in the table's enumeration order.
     */
    Hashtable members = new Hashtable();
    RoomPermissions permissions = new RoomPermissions();
    String server = null;
    String password = null;
    String key = null;
    String url = null;
    private boolean joined = false;
    private boolean archived = false;
    boolean empty = true;
    /**
     * Starts at -1 and rises by one for each user passed to addMembers, even one already in
     * members; getCountValue returns it unchanged.
     */
    int count = -1;
    /**
     * Room state from the session, not written to the record: an invitation names the user who
     * sent it, and info is the text shown under a joined room.
     */
    boolean invitation = false;
    String sender = null;
    String info = null;
    private boolean newMessages = false;
    
    public String getRoomName() {
        return displayName;
    }
    
    public boolean isLocked() {
        return isPrivate;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
        // The display name falls back to name only while it is unset or empty, so a display name
        // already read or set survives a later rename.
        if (displayName == null || displayName.length() == 0)
            displayName = name;
    }
    
    public RoomPermissions getPermissions() {
        return permissions;
    }
    
    public Vector getMembers() {
        Vector list = new Vector();
        for (Enumeration elem = members.elements(); elem.hasMoreElements();)
            list.addElement(elem.nextElement());
        return list;
    }
    
    public String getServer() {
        return server;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getId() {
        return key;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public void clear() { }
    
    public String getRecordName() {
        return null;
    }
    
    /**
     * writes data to a data stream using DataOutputStream
     */
    public void write(DataOutputStream os) throws IOException {
        os.writeUTF(name);
        os.writeUTF(displayName);
        os.writeBoolean(isPrivate);
        Vector v = getMembers();
        // The member count takes a single byte, and read reads exactly that many nicknames after
        // it.
        byte size = (byte) v.size();
        os.writeByte(size);
        for (int i = 0; i < size; i++)
            os.writeUTF((String) v.elementAt(i));
        // The permissions block starts with a flag. True means no permissions and is followed by
        // one filler boolean; false means RoomPermissions.write follows. read mirrors both shapes.
        if (permissions == null) {
            os.writeBoolean(true);
            os.writeBoolean(true);
        } else {
            os.writeBoolean(false);
            permissions.write(os);
        }
        // writeUTF cannot take null, so null strings are written as empty text; read turns empty
        // text back into null.
        os.writeUTF(server == null ? "" : server);
        os.writeUTF(password == null ? "" : password);
        os.writeUTF(key == null ? "" : key);
        os.writeUTF(url == null ? "" : url);
    }
    
    public void read(DataInputStream is) throws IOException {
        name = is.readUTF();
        displayName = is.readUTF();
        isPrivate = is.readBoolean();
        byte size = is.readByte();
        // A fresh table replaces the old members, so reading a record never merges with earlier
        // content.
        members = new Hashtable();
        for (int i = 0; i < size; i++) {
            String nick = is.readUTF();
            members.put(nick, nick);
        }
        // A true flag means no permissions were written, so the filler boolean is consumed and the
        // current permissions object is left as it is.
        if (is.readBoolean())
            is.readBoolean();
        else {
            permissions = new RoomPermissions();
            permissions.read(is);
        }
        server = is.readUTF();
        if (server.equals(""))
            server = null;
        password = is.readUTF();
        if (password.equals(""))
            password = null;
        key = is.readUTF();
        if (key.equals(""))
            key = null;
        url = is.readUTF();
        if (url.equals(""))
            url = null;
    }
    
    /**
     * Adds the given users to the member list.
     */
    public void addMembers(Hashtable list) {
        Enumeration users = list.elements();
        while (users.hasMoreElements()) {
            String user = (String) users.nextElement();
            members.put(user, user);
            count++;
        }
    }
    
    /**
     *@returns joined
     */
    public boolean isJoined() {
        return joined;
    }
    
    public void setJoined(boolean mark) {
        joined = mark;
    }
    
    public boolean isEmpty() {
        if (members.size() == 0)
            return true;
        return false;
    }
    
    /**
     * A room counts as complete only when both url and key hold non-empty text; the check covers
     * both null and empty values.
     */
    public boolean isComplete() {
        if (url == null || key == null || url.equals("") || key.equals(""))
            return false;
        return true;
    }
    
    /**
     *@return archived - boolean
     */
    public boolean isRoom() {
        return archived;
    }
    
    /**
     *@param archivedFlag
     */
    public void setArchived(boolean archivedFlag) {
        archived = archivedFlag;
    }
    
    /**
     *@returns the record header: type name, TimeUtil.separator and record version
     */
    public String getKey() {
        return new StringBuffer().append("ChatRoom").append(TimeUtil.versionStamp()).toString();
    }
    
    public boolean tryRead(DataInputStream is) throws IOException {
        // Always reports success; an IOException from read propagates instead of returning false.
        read(is);
        return true;
    }
    
    public int getCountValue() {
        return count;
    }
    
    public boolean isInvitation() {
        return invitation;
    }
    
    public String getSender() {
        return sender;
    }
    
    public String getInfo() {
        return info;
    }
    
    public boolean hasNewMessages() {
        return newMessages;
    }
    
    public void setRead(boolean read) {
        // Marking the room read clears the new-message flag, and marking it unread sets it.
        newMessages = !read;
    }
}
