/*
 * Stand-in for javax.microedition.pim.Contact (JSR-75), which the phone emulator does not provide:
 * one phone-book entry with a name, a nickname and its numbers; only the members the app calls.
 */
package javax.microedition.pim;

import java.util.Vector;

public class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 113;
    public static final int TEL = 115;

    private final String[] name;
    private final String nickname;
    private final Vector numbers = new Vector();
    private final Vector attributes = new Vector();

    Contact(String given, String family, String nickname) {
        this.name = new String[] {family, given};
        this.nickname = nickname;
    }

    void addNumber(int attribute, String number) {
        attributes.addElement(new Integer(attribute));
        numbers.addElement(number);
    }

    public int countValues(int field) {
        switch (field) {
            case TEL:
                return numbers.size();
            case NICKNAME:
                return nickname.length() > 0 ? 1 : 0;
            case NAME:
            case FORMATTED_NAME:
                return name[0].length() + name[1].length() > 0 ? 1 : 0;
            default:
                return 0;
        }
    }

    public int getAttributes(int field, int index) {
        return field == TEL ? ((Integer) attributes.elementAt(index)).intValue() : 0;
    }

    /**
     * The index is read only for TEL; JSR-75 throws IndexOutOfBoundsException for an index with no
     * value, such as 0 for an empty nickname, while this stub still returns the nickname or the
     * formatted name.
     */
    public String getString(int field, int index) {
        switch (field) {
            case TEL:
                return (String) numbers.elementAt(index);
            case NICKNAME:
                return nickname;
            case FORMATTED_NAME:
                return (name[1] + " " + name[0]).trim();
            default:
                throw new IllegalArgumentException("not a string field: " + field);
        }
    }

    public String[] getStringArray(int field, int index) {
        if (field != NAME) {
            throw new IllegalArgumentException("not a string array field: " + field);
        }
        return name;
    }
}
