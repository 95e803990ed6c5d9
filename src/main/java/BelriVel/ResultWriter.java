/*
 * Declares output calls for boolean columns, integers, string ranges, flagged string arrays and
 * blob slices.
 */
package BelriVel;

public interface ResultWriter {
    void writeBooleanColumn(int column, boolean[] values);

    void writeIntValue(int value);

    void writeStringRange(String value, int start, int end, String s, boolean[] flags);

    void writeStringArray(String[] values, boolean[] flags);

    void writeBlob(byte[] data, String mimeType, long offset, int length);
}
