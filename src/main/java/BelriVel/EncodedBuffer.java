package BelriVel;

import java.util.Base64;

/** Data and its encoding: type 1 is base64, any other the data as it is. */
public class EncodedBuffer {
    private int type;
    private int limit;
    private byte[] data = Bytes.EMPTY;

    public EncodedBuffer(Object owner, Object lock) {
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFlags(int flags) {
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** The encoded data, at most limit bytes of it when a limit is set. */
    public byte[] getBytes() {
        byte[] encoded = type == 1 ? Base64.getEncoder().encode(data) : data;
        return limit > 0 && encoded.length > limit ? ByteUtils.copyRange(encoded, 0, limit) : encoded;
    }
}
