/*
 * An HTTP/3 DATA frame: a typed packet whose type is 0 and whose payload holds the frame data,
 * printed as its length and hex bytes.
 */
package BelriVel;

class Http3DataFrame extends TypedPacket {
    
    public byte[] getData() {
        return payload;
    }
    
    public void setData(byte[] data) {
        setPayloadInternal(data);
    }
    
    public Http3DataFrame() {
        super();
        // Zero is the frame type written by this constructor.
        type = 0L;
    }
    
    
    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        
        sbuf.append(
        				"[Http3.Data] Length(" + payload.length
                        	+ "), Payload(" + ByteUtils.toHex(payload) + ")");
        
        return sbuf.toString();
    }
}
