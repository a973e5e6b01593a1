package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads the resources of the application (images of the skins, from the JAR) and the files of the
 * phone (pictures, through the file connection of JSR 75, folders given as "file:///...").
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /** The bytes of a resource of the JAR (a path such as "/splash.png"); null when missing. */
    public byte[] loadBytes(String path) {
        InputStream in = getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The bytes of the file fileName in the folder path; null when there is no such file. */
    public static byte[] readBytes(String path, String fileName) throws IOException {
        FileConnection file = (FileConnection) Connector.open(path + fileName, Connector.READ);
        try {
            if (!file.exists()) {
                return null;
            }
            InputStream in = file.openInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            file.close();
        }
    }

    /**
     * The content of the folder: [0] the names of its sub folders (ending with '/'), [1] its files
     * as Object[] {name, Long size}.
     */
    public static Vector[] readVectors(String folder) {
        Vector[] result = new Vector[] {new Vector(), new Vector()};
        try {
            FileConnection dir = (FileConnection) Connector.open(folder, Connector.READ);
            try {
                Enumeration names = dir.list();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    if (name.endsWith("/")) {
                        result[0].addElement(name);
                    } else {
                        FileConnection file = (FileConnection) Connector.open(folder + name, Connector.READ);
                        try {
                            result[1].addElement(new Object[] {name, new Long(file.fileSize())});
                        } finally {
                            file.close();
                        }
                    }
                }
            } finally {
                dir.close();
            }
        } catch (IOException e) {
            Log.log("cannot list " + folder + ": " + e.getMessage(), 5);
        } catch (SecurityException e) {
            Log.log("no access to " + folder, 5);
        }
        return result;
    }

    /**
     * Writes a new file fileName in the folder path. An existing file is kept and gives an
     * IOException with the message "FILE_ALREADY_EXISTS".
     */
    public static void writeBytes(String path, String fileName, byte[] data) throws IOException {
        FileConnection file = (FileConnection) Connector.open(path + fileName, Connector.READ_WRITE);
        try {
            if (file.exists()) {
                throw new IOException("FILE_ALREADY_EXISTS");
            }
            file.create();
            OutputStream out = file.openOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } finally {
            file.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
