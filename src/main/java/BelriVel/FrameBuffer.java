/*
 * Byte buffer for building and parsing frames in big-endian order. Writes append through the
 * inherited ByteArrayOutputStream array and count. Reads advance a separate cursor, pos, from the
 * start, so reading and writing do not move each other.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** A big-endian byte buffer that is written at its end and read from its start. */
class FrameBuffer extends ByteArrayOutputStream {
    private int pos;

    FrameBuffer() {
    }

    /**
     * Uses the given array itself as storage, with count at its end. Reads see the data at once,
     * and later writes go after it.
     */
    FrameBuffer(byte[] data) {
        buf = data;
        count = data.length;
    }

    public void writeByte(int v) {
        write(v);
    }

    public void writeUnsignedByte(int v) {
        write(v);
    }

    /**
     * The high byte is written first, and write(int) keeps only the low 8 bits of each call. For
     * example, 0x1234 gives 0x12 then 0x34.
     */
    public void writeShort(int v) {
        write(v >> 8);
        write(v);
    }

    public void writeInt(int v) {
        writeShort(v >> 16);
        writeShort(v);
    }

    public void writeBytes(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    /** Writes v over the four bytes at p. */
    public void putInt(int p, int v) {
        // Overwrites in place and leaves count unchanged. For example, v = 0x01020304 stores 01,
        // 02, 03, 04 at p through p+3.
        for (int i = 0; i < 4; i++)
            buf[p + i] = (byte) (v >>> 24 - 8 * i);
    }

    public byte readByte() {
        return buf[pos++];
    }

    public int readUnsignedByte() {
        return buf[pos++] & 0xff;
    }

    public short readShort() {
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public int readInt() {
        // The low half is masked so that its sign does not fill the upper bits. For example, bytes
        // 00 01 80 00 give 0x18000; without the mask the result would be 0xFFFF8000.
        return readShort() << 16 | readShort() & 0xffff;
    }

    public byte[] readBytes(int n) {
        pos += n;
        return Arrays.copyOfRange(buf, pos - n, pos);
    }

    public byte[] readRemaining() {
        // Bounded by count, so spare capacity past the written data is never returned.
        return readBytes(count - pos);
    }

    public int position() {
        return pos;
    }

    public byte peek(int p) {
        return buf[p];
    }
}
