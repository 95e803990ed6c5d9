/*
 * Holds a growable byte buffer that is written at its end and read from a separate position, for
 * QUIC variable-length integers and length-prefixed byte strings. count marks the bytes held and
 * pos the next byte to read. Writes never move pos, while consume, reset and compact edit the
 * buffer around it. The alias methods all lead to the same varint and byte routines.
 */
package BelriVel;

import java.util.Arrays;

/** A byte stream of QUIC variable-length integers (RFC 9000, 16) and byte strings, read from its start. */
class ProtocolStream {
    private byte[] buf;
    private int count;
    private int pos;

    ProtocolStream() {
        this(Bytes.EMPTY);
    }

    ProtocolStream(byte[] data) {
        buf = data.clone();
        count = data.length;
    }

    public void writeBytes(byte[] b) {
        if (count + b.length > buf.length)
            buf = Arrays.copyOf(buf, (count + b.length) * 2);
        System.arraycopy(b, 0, buf, count, b.length);
        count += b.length;
    }

    public void writeVarInt(long v) {
        // n is the log2 of the length: values below 64 take 1 byte, below 16384 take 2, below 2^30
        // take 4, others 8.
        int n = v < 0x40 ? 0 : v < 0x4000 ? 1 : v < 0x40000000 ? 2 : 3;
        byte[] b = new byte[1 << n];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (v >>> 8 * (b.length - 1 - i));
        // The top two bits of the first byte carry n; e.g. 300 is first laid out as 0x01 0x2C and
        // then written as 0x41 0x2C.
        b[0] |= n << 6;
        writeBytes(b);
    }

    public void writeVarint(long v) {
        writeVarInt(v);
    }

    public void writeVarLong(long v) {
        writeVarInt(v);
    }

    public void write(long v) {
        writeVarInt(v);
    }

    /** Writes the length of b, then b. */
    public void write(byte[] b) {
        writeVarInt(b.length);
        writeBytes(b);
    }

    public long readVarInt() {
        // The mask keeps just the two length bits, though the signed byte's shift carries its
        // sign.
        if (pos >= count || pos + (1 << (buf[pos] >> 6 & 3)) > count)
            throw new ConfigException(1, "The stream ends inside a variable-length integer.");
        int n = 1 << (buf[pos] >> 6 & 3);
        long v = buf[pos++] & 0x3f;
        for (int i = 1; i < n; i++)
            v = v << 8 | buf[pos++] & 0xff;
        return v;
    }

    public long readVarint() {
        return readVarInt();
    }

    public long readVarLong() {
        return readVarInt();
    }

    public byte[] readBytes(int n) {
        pos += n;
        return Arrays.copyOfRange(buf, pos - n, pos);
    }

    public int available() {
        return count - pos;
    }

    public int remaining() {
        return available();
    }

    public int position() {
        return pos;
    }

    public void reset(int position) {
        pos = position;
    }

    /** Drops the bytes from from to to; the read position moves with the bytes after them. */
    public void consume(int from, int to) {
        System.arraycopy(buf, to, buf, from, count - to);
        count -= to - from;
        // E.g. consume(2, 5): pos 7 becomes 4, pos 3 falls back to 2, and pos 1 stays.
        pos = pos >= to ? pos - (to - from) : Math.min(pos, from);
    }

    /** Frees the room past the bytes held. */
    public void compact() {
        buf = Arrays.copyOf(buf, count);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }

    public byte[] toBytes() {
        return toByteArray();
    }
}
