/*
 * Growable byte accumulator: appends copy into an internal array that starts at 256 bytes and
 * grows on demand. toByteArray returns a copy trimmed to the bytes written, and toString decodes
 * only that filled part.
 */
package BelriVel;

class ByteAppender {

    private byte[] buffer = new byte[256];

    private int length;
    

    private int marker = -1;    
    
    
    ByteAppender append(byte[] data) {
        return append(data, 0, data.length);
    }
    
    
    /**
     * end is exclusive, so end - start bytes are copied; a null array is ignored and the appender
     * is still returned for chaining.
     */
    ByteAppender append(byte[] data, int start, int end) {
        if (data != null)  {
            int count = end - start;
            ensureCapacity(count);
            System.arraycopy(data, start, this.buffer, this.length, count);
            this.length += count;
        }
        
        return this;        
    }    
        
    
    ByteAppender appendInt(int value) {
        return append(Utf8Codec.encodeInt(value));
    }
    
    
    private void ensureCapacity(int needed) {
        int required = this.length + needed;
        if (this.buffer.length < required) {
            try {
                // Grows to 125% of the need: a length of 250 plus 20 new bytes gives required 270
                // and a new array of 337.
                byte[] grown = new byte[required + required / 4];
                System.arraycopy(this.buffer, 0, grown, 0, this.length);                
                this.buffer = grown;
                
            } catch (OutOfMemoryError e) {
                // Running out of heap surfaces as ConfigException code 1 rather than an Error.
                throw new ConfigException(1, "Java heap space out of memory.");
            }
        }        
    }
    
    
    byte[] toByteArray() {
        byte[] result = new byte[this.length];
        System.arraycopy(this.buffer, 0, result, 0, this.length);
        return result;
    }
    
    
    @Override
    public String toString() {
        return Utf8Codec.decode(this.buffer, 0, this.length);
    } 
}
