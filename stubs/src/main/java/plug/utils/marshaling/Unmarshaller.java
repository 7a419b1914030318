// Stand-in for plug.utils (outside code that can't be had): reads what Marshaller writes.
package plug.utils.marshaling;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Unmarshaller {
    public static int readInt(InputStream in) throws IOException {
        return new DataInputStream(in).readInt();
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) throw new IOException("end of stream");
        return value != 0;
    }

    public static byte[] readBuffer(InputStream in) throws IOException {
        int length = readInt(in);
        return new DataInputStream(in).readNBytes(length);
    }
}
