/*
 * Static key and input defaults shared by the whole process; resetDefaults sets all six fields and
 * swaps modeKey and starKey, and isNumericKey accepts codes 48–57 plus whichever starKey is
 * current.
 */
package unnamed;

public final class KeypadSettings {
    public static int defaultFlags;
    public static int defaultMode;
    public static int defaultInputMode;
    public static int defaultKeyPad;
    public static int modeKey = 35;
    public static int starKey = 42;

    public static void resetDefaults() {
        defaultFlags = 65536;
        defaultMode = 0;
        defaultInputMode = 3;
        defaultKeyPad = 2;
        modeKey = 42;
        starKey = 35;
    }

    public static boolean isNumericKey(int keyCode) {
        return keyCode >= 48 && keyCode <= 57 || keyCode == starKey;
    }
}
