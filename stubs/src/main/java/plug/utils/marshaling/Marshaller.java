// Stand-in for plug.utils (outside code that can't be had): writes primitive values to a stream.
package plug.utils.marshaling;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Marshaller {
    public static void writeInt(int value, OutputStream out) throws IOException {
        new DataOutputStream(out).writeInt(value);
    }

    public static void writeBoolean(boolean value, OutputStream out) throws IOException {
        out.write(value ? 1 : 0);
    }

    /** Writes the length, then the bytes. */
    public static void writeBuffer(byte[] buffer, OutputStream out) throws IOException {
        writeInt(buffer.length, out);
        out.write(buffer);
    }
}
