/*
 * Declares the callbacks, beyond BaseEventSink, that receive response output. They cover changes
 * to text content, the open, close and reset of each table, header bytes, records, binary records,
 * index ranges and buffer flushes.
 */
package BelriVel;

public abstract interface ResponseHandler extends BaseEventSink
{
    public abstract void appendText(int contentLen, String contentType);

    public abstract void appendTextWithSize(String name, int len, String value);

    public abstract void replaceText(int contentLen, String contentType);

    public abstract void removeText(int contentLen, String contentType);

    public abstract void open(String tableName);

    public abstract void writeBytes(String tableName, byte[] headerBytes, boolean haveData);

    public abstract void close(String tableName);

    public abstract void writeRecord(String tableName, String recordId, String contentType, int nodeId, String dataSize,
            int totalBytes, boolean[] hasPrimitive);

    public abstract void writeBinaryRecord(String tableName, String recordId, byte[] params, boolean[] hasPrimitive);

    public abstract void writeBinary(String darkMode, String name, byte[] data);

    public abstract void flush(String bufferId);

    public abstract void writeRange(String tableName, int primaryOffset, int secondaryOffset, int tertiaryOffset,
            int quaternaryOffset, int startIndex, int len, int sourceIndex, boolean[] hasPrimitive);

    public abstract void reset(String tableName);
}
