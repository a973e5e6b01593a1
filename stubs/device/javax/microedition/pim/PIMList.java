/*
 * Stand-in for javax.microedition.pim.PIMList (JSR-75), which the phone emulator does not provide:
 * only the members the app calls. See PIM for where the entries come from.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items();

    boolean isSupportedField(int field);

    int[] getSupportedAttributes(int field);

    String getAttributeLabel(int attribute);

    void close();
}
