/*
 * Declares index-based setters for nulls, strings, string pairs, ranges, integers and byte slices.
 */
package BelriVel;

public interface ParameterBinder extends BaseStreamWriter {
    void setNull(int index);

    void setString(int index, String query);

    void setNamedString(int index, String value, String value2);

    void setRange(int index, long offset, long position, int direction);

    void setInt(int index);

    void setBlob(int index, long offset, int length, byte[] data);
}
