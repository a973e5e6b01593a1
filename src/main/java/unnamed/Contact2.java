package unnamed;

import java.util.Vector;

/**
 * A contact of the roster, the own contact included. The session fills the fields.
 */
public final class Contact2 {

    /** The contact's key (user id), which may carry a domain part. */
    String id = "";
    String displayName = "";
    int status = 0;
    String statusText = "";
    int clientType = 0;
    String phoneNumber = null;
    String mobileNumber = null;
    /** The domain added to the key when the key has no '@'; "" when none. */
    String domain = "";
    /** Ids of the groups the contact belongs to. */
    Vector groups = new Vector();
    /**
     * The contact-list bucket, 0 to 5, that orders contacts by presence; 0 to 2 are the online
     * ones.
     */
    int groupIndex = 3;
    boolean blocked = false;
    /** The chat with this contact, or null while there is none. */
    ChatEntry conversation = null;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getClientType() {
        return clientType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getDomain() {
        return domain;
    }

    public Vector getGroups() {
        return groups;
    }

    public boolean belongsTo(String groupId, int communityId) {
        for (int i = 0; i < groups.size(); i++) {
            if (StringUtil.isSameUser((String) groups.elementAt(i), groupId, communityId))
                return true;
        }
        return false;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /** Whether the contact is online, that is in one of the buckets 0 to 2. */
    public boolean isVisible() {
        return groupIndex < 3;
    }

    public ChatEntry getConversation() {
        return conversation;
    }
}
