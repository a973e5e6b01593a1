/*
 * Stand-in for the device API javax.microedition.pim (JSR-75 PIM), which the phone emulator does
 * not provide. It serves one contact list, read from the phone-book file that the system property
 * "phonebook" names (see the README), with only the members the app calls.
 *
 * File format, one entry a line, fields separated by ';':
 *   given name;family name;nickname;label=number[;label=number...]
 * where label is mobile, home, work or other. Empty lines and lines starting with '#' are skipped.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /** The one contact list is named after its file; with no file there is none. */
    public String[] listPIMLists(int pimListType) {
        String file = System.getProperty("phonebook");
        if (pimListType != CONTACT_LIST || file == null || file.length() == 0) {
            return new String[0];
        }
        return new String[] {file};
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws java.io.IOException {
        return new ContactList(name);
    }
}
