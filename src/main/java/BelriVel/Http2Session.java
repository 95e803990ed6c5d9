package BelriVel;

import java.util.logging.Level;
import java.util.logging.Logger;

/** An HTTP/2 connection's HPACK state: a table for each direction and the names never indexed. */
class Http2Session {
    private HeaderTable encodeTable = new HeaderTable();
    private HeaderTable decodeTable = new HeaderTable();
    private int headerTableSize = 4096;
    String neverIndexed = "";

    public HeaderTable getEncodeTable() {
        return encodeTable;
    }

    public HeaderTable getDecodeTable() {
        return decodeTable;
    }

    /** The names, comma-separated, whose fields are never added to a table. */
    public String getNeverIndexed() {
        return neverIndexed;
    }

    public int getHeaderTableSize() {
        return headerTableSize;
    }

    public void setHeaderTableSize(int size) {
        headerTableSize = size;
    }

    public void log(String message, String level) {
        Logger.getLogger("BelriVel.Http2").log(Level.parse(level.toUpperCase()), message);
    }
}
