/*
 * Keypad input modes, plus a helper that stores one object's data in the record store. Each KeyMap
 * gives the 11 keys (0 to 9, then star) a string of characters, and charAt cycles through a key's
 * string by press count. The static block builds the shared modes once. saveToStore writes a
 * header string from the listener's getKey, then the listener's own data, into record 1 of the
 * store the listener names. loadFromStore reads that header back and checks its name and version
 * parts. Depending on the result, it reads the data, tries a tolerant read, or clears the listener
 * to defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class KeyMap {
    private String[] keys = new String[11];
    private String name="";

    /**
     * keys stays null here, so charAt and getKeyLength need the other constructor.
     */
    public KeyMap(String name) {
        this.keys = null;
        this.name = name;
    }

    public KeyMap(String name, String[] keys) {
        if (keys.length != 11) {
            throw new IllegalArgumentException("KeyMap should have all keys mapped.");
        } else {
            // The array is kept as given, not copied, so PREDICTIVE ends up using the same array
            // as LOWER_CASE.
            this.keys = keys;
        }
        // Only the first three characters are kept: "Predictive" becomes "Pre". A name shorter
        // than three characters makes substring throw.
        this.name = name.substring(0, 3);
    }

    public final String getName() {
        return name;
    }

    public final char charAt(int key, int keyPressCount) {
        String currentSet = keys[key];
        // Presses wrap around the key's string. For LOWER_CASE key 2 ("abc2"), press count 0 gives
        // 'a' and press count 5 gives 5 % 4 = 1, which is 'b'.
        return currentSet.charAt(keyPressCount % currentSet.length());
    }

    public final int getKeyLength(int key) {
        return keys[key].length();
    }

    public static KeyMap LOWER_CASE;
    public static KeyMap UPPER_CASE;
    public static KeyMap NUMERIC;
    public static KeyMap DIGITS;
    public static KeyMap PREDICTIVE;
    public static KeyMap PHONE_TEXT_BOX;
    public static KeyMap NON_PREDICTIVE;

    static {
        initialize();
    }

    /**
     * Builds the input modes from the phone keypad: keys 0 to 9, then the star key. Every key ends
     * with its own digit, which holding the key reaches. LOWER_CASE to NUMERIC are the modes the
     * mode key cycles, PREDICTIVE is the predictive mode (it types LOWER_CASE's letters) and PHONE_TEXT_BOX
     * hands digits to the phone's own text box, so it has no keys. Runs when the class loads, before
     * the first text field is built.
     */
    public static void initialize() {
        // Built once: the fields compare their modes with PREDICTIVE and PHONE_TEXT_BOX by identity.
        if (LOWER_CASE != null) {
            return;
        }
        LOWER_CASE = new KeyMap("abc", new String[] {
            " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
            "*+-=#%&;<>$"});
        UPPER_CASE = new KeyMap("ABC", new String[] {
            " 0", ".,?!'\"1-()@/:_", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9",
            "*+-=#%&;<>$"});
        DIGITS = new KeyMap("123", new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*+"});
        // NUMERIC and DIGITS are the same object, so an identity comparison cannot tell these two
        // modes apart. NON_PREDICTIVE is likewise LOWER_CASE itself.
        NUMERIC = DIGITS;
        PREDICTIVE = new KeyMap("Predictive", LOWER_CASE.keys);
        // The one-argument constructor keeps the full name "T9" and leaves keys null, so charAt
        // must never be called on this mode.
        PHONE_TEXT_BOX = new KeyMap("T9");
        NON_PREDICTIVE = LOWER_CASE;
    }



    /* Methods to save to and load from RMS */

    public KeyMap() {
    }

    /**
     * With no stored record, the listener is cleared and the method returns normally. A mismatched
     * type also clears without throwing. Only an exception while reading clears the listener and
     * then throws, so the caller sees the failure while the listener already holds defaults.
     */
    public static void loadFromStore(CommunityListener csl) throws IOException {

        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        byte[] buffer = null;

        // readRecord returns null for a missing store, an empty store or any error, and all three
        // count as no saved data.
        buffer = readRecord(csl.getRecordName());
        if (buffer == null) {
            csl.clear();
            return;
        }

        try {
            bis = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(bis);

            String s = csl.getKey();
            String objectType = getStoredName(s);
            String expectedVersion = getStoredVersion(s);
            // The first UTF string in the record is the header that saveToStore writes before the
            // data, so it must be read first.
            s = dis.readUTF();
            String storedType = getStoredName(s);
            String storedVersion = getStoredVersion(s);
            if (!objectType.equals(storedType)) {
                Log.log("Error loading object " + objectType +
                            ": Found " + storedType + " instead.", 5);
                csl.clear();
            } else if (!expectedVersion.equals(storedVersion)) {
                Log.log("Error loading object " + objectType +
                            ": Expected version: " + expectedVersion +
                            ", RMS version: " + storedVersion, 5);
                if (csl.tryRead(dis)) {
                    Log.log("Succeeded anyway in loading version " + storedVersion, 5);
                } else {
                    Log.log("Initializing default values for object " + objectType, 5);
                    csl.clear();
                }
            } else {
                csl.read(dis);
            }
        } catch (Exception ex) {
            Log.log("Exception caught while loading from RMS, using default values", 5);
            csl.clear();
            // Only a message is passed on; the caught exception is not attached as the cause.
            throw new IOException("Error while reading from RMS");
        } finally {
            try {
                // Errors while closing are swallowed so they cannot replace the result or the
                // exception above.
                if (dis != null) dis.close();
            } catch (IOException ignored) {
            }
            try {
                if (bis != null) bis.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] readRecord(String recordName) {
        RecordStore rs = null;
        byte[] buffer = null;

        try {
            // false means the store is not created. A missing store throws, the catch below
            // swallows it, and null is returned.
            rs = RecordStore.openRecordStore(recordName, false);
            // Only record 1 is read, the same record saveToStore writes.
            if (rs.getNumRecords() > 0) {
                buffer = rs.getRecord(1);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }

        return buffer;
    }

    public static void saveToStore(CommunityListener csl) {

        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;

        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // The header goes first, matching the order in which loadFromStore reads.
            dos.writeUTF(csl.getKey());
            csl.write(dos);
            dos.flush();
            String recordStoreName = csl.getRecordName();
            byte[] byteArray = bos.toByteArray();
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(recordStoreName, true);
                // The first save adds the record; later saves overwrite record 1, the one
                // loadFromStore reads.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(byteArray, 0, byteArray.length);
                } else {
                    rs.setRecord(1, byteArray, 0, byteArray.length);
                }
            } finally {
                // The store is closed even when writing fails; the exception then reaches the
                // outer catch.
                if (rs != null) rs.closeRecordStore();
            }
        } catch (Exception ex) {
            Log.logException(csl.getClass(), ex,"Error while saving to RMS");
            ex.printStackTrace();
            // this method declares no checked exceptions, so the IOException is thrown unchecked
            throw KeyMap.<RuntimeException>sneakyThrow(new IOException("Error while saving to RMS"));
        } finally {
            try {
                if (dos != null) dos.close();
            } catch (Exception ignored) {
            }
            try {
                if (bos != null) bos.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static String getStoredName(String s) {
        // the timestamp keeps a corrupted header from matching any other header
        String name = "ERROR - Corruptedheader." + String.valueOf(System.currentTimeMillis());
        int idx = s.indexOf(TimeUtil.separator);
        // The name is the part before the first separator. Without a separator, the timestamped
        // error text is returned instead.
        if (idx > -1) name = s.substring(0, idx);
        return name;
    }

    private static String getStoredVersion(String s) {
        String ver = "ERROR - Corruptedheader." + String.valueOf(System.currentTimeMillis());
        int idx = s.indexOf(TimeUtil.separator);
        // The version is everything after the first separator, so any later separators stay in the
        // version.
        if (idx > -1) ver = s.substring(idx + TimeUtil.separator.length());
        return ver;
    }

    /**
     * Never returns normally. The RuntimeException return type lets a caller write throw
     * sneakyThrow(...), so the compiler sees that path end, while the unchecked cast lets a
     * checked exception through.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
