package BelriVel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** An input stream over bytes that more bytes can be appended to. */
class InputBuffer extends ByteArrayInputStream {
    InputBuffer(byte[] data) {
        super(data);
    }

    public void append(byte[] data, int offset, int length) throws IOException {
        byte[] b = new byte[count - pos + length];
        System.arraycopy(buf, pos, b, 0, count - pos);
        System.arraycopy(data, offset, b, count - pos, length);
        buf = b;
        pos = mark = 0;
        count = b.length;
    }
}
