package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * Where pictures are kept on the phone's file system (JSR-75 FileConnection URLs, ending in '/').
 */
public final class FilePaths {
    /** The bare scheme: getRoot() gives it when the phone has no usable storage. */
    public static final String ROOT = "file:///";

    private FilePaths() {
    }

    /**
     * The phone's picture folder ("fileconn.dir.photos"), else the first file-system root, else
     * ROOT when there is none.
     */
    public static String getRoot() {
        String dir = System.getProperty("fileconn.dir.photos");
        if (dir != null && dir.startsWith(ROOT)) {
            return dir.endsWith("/") ? dir : dir + "/";
        }
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                return ROOT + (root.endsWith("/") ? root : root + "/");
            }
        } catch (Throwable e) {
            Log.logException("FilePaths.getRoot", e);
        }
        return ROOT;
    }
}
