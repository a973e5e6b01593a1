package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Contacts sit in six buckets chosen by group index, each kept sorted by lowercase name. Only
 * enabled, name and id are persisted; buckets and count are rebuilt from outside.
 */
public final class ContactGroup implements CommunityListener {

    /**
     * Shared and non-final, so any assignment changes it for every user.
     */
    public static String EMPTY = "";

    private String id;
    private String name;
    private boolean enabled;
    private int count;


    // Contacts are kept in six buckets, indexed by the contact's group index.
    private Vector[] buckets = new Vector[6];

    public ContactGroup() {
        for (int i = 0; i < 6; i++)
            buckets[i] = new Vector();
        count = 0;
        enabled = true;
    }

    public final void addContact(Contact2 c) {
        // getGroupIndex() must be 0..5, otherwise the array access throws
        // ArrayIndexOutOfBoundsException.
        Vector bucket = buckets[c.getGroupIndex()];
        int index = -1;
        for (int i=0; index==-1 && i<bucket.size(); i++) {
            Contact2 ref = (Contact2) bucket.elementAt(i);
            // Strict "> 0" places a new contact after every equal name, so ties keep insertion
            // order. Adding "bob" to [ann, Bob] appends it after Bob.
            if (ref.getDisplayName().toLowerCase().compareTo(c.getDisplayName().toLowerCase()) > 0)
                index = i;
        }
        if (index == -1) index = bucket.size();
        bucket.insertElementAt(c, index);

        count++;
    }


    /** Removes a Contact object from the list stored under its group index */
    public final boolean removeContact(Contact2 c) {
        // Only the bucket for the contact's current group index is searched, matching by id. If
        // that index changed since adding, nothing is found and false is returned.
        int type = c.getGroupIndex();
        for (int i = 0; i < buckets[type].size(); i++) {
            Contact2 cc = (Contact2) buckets[type].elementAt(i);
            if (c.getId().equals(cc.getId())) {
                buckets[type].removeElementAt(i);
                count--;
                return true;
            }
        }
        return false;
    }

    /**
     * Adds this group and its contacts to the given Vector, according to
     * the parameters. Contacts are only added when the group is enabled.
     * <p>
     * @param v         Vector to fill.
     * @param self      Include this group?
     * @param all       Include all six buckets instead of the first three?
     * @return          The given Vector.
     */
    public final Vector collectContacts(Vector v, boolean self, boolean all) {
        if (self) v.addElement(this);
        if (enabled) {
            int stop = (all) ? 6
                             : 3;
            for (int i = 0; i < stop; i++) {
                for (int j = 0; j < buckets[i].size(); j++) {
                    v.addElement(buckets[i].elementAt(j));
                }
            }
        }
        return v;
    }

    /**
     * Adds the Contacts of one bucket of this group that the Vector does
     * not contain yet.
     */
    public final Vector collectGroup(Vector vector, int group) {
        for (int i = 0; i < buckets[group].size(); i++) {
            if (!vector.contains(buckets[group].elementAt(i)))
                vector.addElement(buckets[group].elementAt(i));
        }
        return vector;
    }

    // Returns the stored count, or the number of contacts in the first
    // three buckets when full is false.
    public final int getCount(boolean full) {
        // The stored count covers all six buckets and can be overwritten by setCount. With full
        // false the first three buckets are counted directly instead.
        int count = this.count;
        if (! full) {
            count = 0;
            for (int i = 0; i < 3; i++) {
                count += buckets[i].size();
            }
        }
        return count;
    }

    /**
     * @return  Whether this group's contacts are added by collectContacts.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getRecordName() {
        return null;
    }

    /**
     * Reads the group's fields from the stream
     */
    public final void read(DataInputStream dis) throws IOException {
        // Read order must mirror write: boolean, then name, then id.
        enabled = dis.readBoolean();
        name = dis.readUTF();
        id = dis.readUTF();
    }

	/**
     * Writes the group's fields to the stream
     */
	public final void write(DataOutputStream dos) throws IOException {
        dos.writeBoolean(enabled);
        // DataOutputStream.writeUTF throws on null, so name and id must be set before writing.
        dos.writeUTF(name);
        dos.writeUTF(id);
	}

    /**
     * Does nothing
     */
	public final void clear() {}


    public final String getKey() {
        return "ContactGroup"+TimeUtil.versionStamp();
    }

    /**
     * Always reports success; stream errors surface as IOException instead.
     */
    public final boolean tryRead(DataInputStream dis) throws IOException {
        read(dis);
        return true;
    }
}
