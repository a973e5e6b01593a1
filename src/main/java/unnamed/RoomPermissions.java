package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's rights in a room as permission bits, kept in the room record.
 */
public final class RoomPermissions {

    int flags = 0;

    public void write(DataOutputStream os) throws IOException {
        os.writeInt(flags);
    }

    public void read(DataInputStream is) throws IOException {
        flags = is.readInt();
    }
}
