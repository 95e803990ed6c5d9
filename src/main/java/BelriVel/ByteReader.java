/*
 * Reads a byte array forward from a position that each read advances. Reads past the end throw
 * EOFException.
 */
package BelriVel;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/** Reads bytes, little-endian numbers and strings whose length comes first as a 7-bit encoded number. */
public class ByteReader {
    private byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public boolean hasRemaining() {
        return pos < data.length;
    }

    /** The next byte, 0 to 255. */
    public int readByte() throws IOException {
        if (pos >= data.length)
            throw new EOFException();
        return data[pos++] & 0xff;
    }

    /**
     * Takes seven bits per byte, lowest group first, while the high bit is set: bytes 0x96 0x01
     * give 0x16 + (1 << 7) = 150.
     */
    public int readLength() throws IOException {
        int length = 0;
        int shift = 0;
        int b;
        do {
            b = readByte();
            length |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return length;
    }

    public String readString(int length, Charset charset) throws IOException {
        // Checks the full length before moving, so a buffer that is too short leaves the position
        // unchanged.
        if (pos + length > data.length)
            throw new EOFException();
        pos += length;
        return decode(data, pos - length, length, charset);
    }

    public static String decode(byte[] b, int off, int len, Charset charset) {
        return new String(b, off, len, charset);
    }
}
