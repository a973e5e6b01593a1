/*
 * Stand-in for javax.microedition.pim.ContactList (JSR-75), which the phone emulator does not
 * provide: the entries of the phone-book file (format in PIM), only the members the app calls.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList implements PIMList {
    private static final String[] LABELS = {"home", "mobile", "work", "other"};
    private static final int[] ATTRIBUTES = {8, 16, 512, 0x100000};

    private final Vector contacts = new Vector();

    ContactList(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = (line + ";;;").split(";", -1);
                Contact contact = new Contact(fields[0].trim(), fields[1].trim(), fields[2].trim());
                for (int i = 3; i < fields.length; i++) {
                    int eq = fields[i].indexOf('=');
                    if (eq > 0) {
                        contact.addNumber(attribute(fields[i].substring(0, eq).trim()), fields[i].substring(eq + 1).trim());
                    }
                }
                contacts.addElement(contact);
            }
        } finally {
            in.close();
        }
    }

    private static int attribute(String label) {
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equalsIgnoreCase(label)) {
                return ATTRIBUTES[i];
            }
        }
        return ATTRIBUTES[LABELS.length - 1];
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.TEL || field == Contact.NAME || field == Contact.FORMATTED_NAME
                || field == Contact.NICKNAME;
    }

    public int[] getSupportedAttributes(int field) {
        return field == Contact.TEL ? ATTRIBUTES : new int[0];
    }

    /**
     * An attribute missing from the table gives "" in this stub, unlike JSR-75, which throws
     * IllegalArgumentException for an attribute that is not valid.
     */
    public String getAttributeLabel(int attribute) {
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            if (ATTRIBUTES[i] == attribute) {
                return LABELS[i].toUpperCase();
            }
        }
        return "";
    }

    /**
     * In JSR-75, later calls such as items() on a closed list throw PIMException; this stub's list
     * keeps working after close.
     */
    public void close() {
        // The entries were read when the list was opened; nothing stays open.
    }
}
