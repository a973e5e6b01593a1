package unnamed;

/**
 * The version stamp of the objects kept in the record store. A record begins with its header, the
 * type name followed by versionStamp(); KeyMap splits a header at the separator and reads a record as
 * current only when both parts match. The stamp never changes while the program runs, so a record
 * written by one run is read back by the next.
 */
public final class TimeUtil {
    public static final String separator = "#";

    /** The separator and the record format version. */
    public static String versionStamp() {
        return separator + "1";
    }
}
