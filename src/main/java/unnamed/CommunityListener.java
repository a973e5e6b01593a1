/*
 * Contract for state kept under a key and a record name, read from and written to data streams,
 * and cleared on demand.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface CommunityListener {

    public String getKey();

    public void read(DataInputStream inStream) throws IOException;

    public boolean tryRead(DataInputStream inStream) throws IOException;
    
    public void write(DataOutputStream dos) throws IOException;
    public void clear();

    public String getRecordName();
}
