/*
 * Exposes a byte array as a read-only JDBC Blob. getBytes and getBinaryStream take 1-based
 * positions, validate them with checkRange, and return a copy or a stream over the array. Every
 * search, write and truncate method throws an SQLException built by ConnectionUtils, and free does
 * nothing.
 */
package BelriVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A simple Blob implementation over an internal byte array.
 */
class ByteArrayBlob implements Blob
{
    /**
     * Held as passed in, so changes the caller makes to the array later are visible through this
     * Blob.
     */
    private byte[] data;

    public ByteArrayBlob(byte[] data)
    {
        this.data = data;
    }

    @Override
    public long length() throws SQLException
    {
        return data.length;
    }

    @Override
    public byte[] getBytes(long pos, int len) throws SQLException
    {
        // Clamps len to the bytes left from pos; with 10 bytes, pos 8 and len 5 this gives min(5,
        // 3) = 3.
        len = (int) Math.min(len, data.length - pos + 1);
        checkRange(pos, len);

        byte[] result = new byte[len];
        // JDBC positions start at 1, hence pos - 1 as the array offset.
        System.arraycopy(data, (int) pos - 1, result, 0, len);

        return result;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream(data);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException
    {
        throw ConnectionUtils.createException("position() is not supported.");
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException
    {
        throw ConnectionUtils.createException("position() is not supported.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        throw ConnectionUtils.createException("setBytes() is not supported.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        throw ConnectionUtils.createException("setBytes() is not supported.");
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        throw ConnectionUtils.createException("setBinaryStream() is not supported.");
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        throw ConnectionUtils.createException("truncate() is not supported.");
    }

    @Override
    public void free() throws SQLException
    {
        // Do nothing.
    }

    @Override
    public InputStream getBinaryStream(long pos, long len) throws SQLException
    {
        // Unlike getBytes, len is not clamped, so a range running past the end is rejected.
        checkRange(pos, len);

        return new ByteArrayInputStream(data, (int) pos - 1, (int) len);
    }

    private void checkRange(long pos, long len) throws SQLException
    {
        // pos is cast to int before the check; pos may be length + 1, which maps to offset
        // data.length and gives an empty read.
        if (((int) pos - 1) < 0 || ((int) pos - 1) > data.length)
        {
            throw ConnectionUtils.createException(MessageFormatter.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, this.length()));
        }

        // Rejects ranges that end past the array; with 10 bytes, pos 9 and len 3 the end offset is
        // 8 + 3 = 11, so it throws.
        if (((int) pos - 1) + len > data.length)
        {
            throw ConnectionUtils.createException(MessageFormatter.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", data.length));
        }
    }

}
