package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Compression/Decompression library.
 */
class DeflateCodec {

    private ByteArrayOutputStream deflateBuffer = null;

    private InputBuffer inflateInput = null;

    private DeflaterStream deflater = null;

    private InflaterStream inflater = null;

    /**
     * Takes effect only when the first compress call creates the deflater.
     */
    private int level = 4;

    public DeflateCodec() {
    }


    /**
     * Compresses a byte array.
     * It is equivalent to calling compress(data, 0, data.length).
     *
     * @param data the data to compress.
     * @return the compressed byte array.
     */
    public byte[] compress(byte[] data) throws ConfigException {
        return compress(data, 0, data.length);
    }
    
    
    /**
     * Compresses a byte array.
     * @param data the byte array.
     * @param offset the start position of the data in the byte array.
     * @param length the length of the uncompressed bytes.
     * @return the compressed byte array.
     */
    public byte[] compress(byte[] data, int offset, int length) throws ConfigException {
        try {
            // The deflater and its buffer are built once and reused, so later calls continue one
            // compressed stream. setLevel after the first call has no effect.
            if (this.deflateBuffer == null) {
                this.deflateBuffer = new ByteArrayOutputStream();
                this.deflater = new DeflaterStream(this.deflateBuffer);
                this.deflater.setSyncFlush(true);
                this.deflater.setLevel(this.level);        
            }
            
            this.deflater.write(data, offset, length);
            this.deflater.flush();
            
            // Only the bytes produced by this call are returned. The reset empties the buffer for
            // the next call while the deflater keeps its state.
            byte[] result = this.deflateBuffer.toByteArray();
            this.deflateBuffer.reset();
            
            return result;
            
        } catch (IOException e) {
            throw new ConfigException(e);
        }
    }
    

    /**
     * Decompresses a compressed byte array.
     * @param data the byte array.
     * @param offset the start position of the compressed data in the byte array.
     * @param length the length of the compressed data.
     * @return the uncompressed byte array.
     */
    public byte[] decompress(byte[] data, int offset, int length) throws ConfigException {
        // The input is appended to whatever earlier setInput calls left, because the same inflater
        // is reused.
        setInput(data, offset, length);
        
        int len;
        // Output is drained in 2000-byte reads until read returns 0 or less.
        byte[] buffer = new byte[2000];
        ByteBuilder output = new ByteBuilder();
        while ((len = read(buffer, 0, buffer.length)) > 0) {
            output.append(buffer, 0, len);  
        }
        
        return output.toByteArray();
    }


    /**
     * Sets the input buffer.
     * @param data the byte array.
     * @param offset the start position of the compressed data in the byte array.
     * @param length the length of the compressed data.
     */
    public void setInput(byte[] data, int offset, int length) {
        try {
            // The first call copies the range into a new input buffer and builds the inflater.
            // Later calls append, so data fed across calls is read as one stream.
            if (this.inflateInput == null) {
                this.inflateInput = new InputBuffer(ByteUtils.copyRange(data, offset, length));            
                this.inflater = new InflaterStream(this.inflateInput);
                this.inflater.setStreaming(true);
                this.inflater.setIgnoreEof(true);
            } else {
                this.inflateInput.append(data, offset, length);
            }
            
        } catch (IOException e) {
            throw new ConfigException(e);
        }        
    }
    
    
    /**
     * Reads data from the decompressed stream described by setInput.
     * @param data the buffer to hold the data.
     * @param offset the start position of the data in the buffer.
     * @param length the expected length of the data to read.
     * @return the actual bytes read.
     */
    public int read(byte[] data, int offset, int length) {
        try {
            // setInput must have run first; until then the inflater is null.
            return this.inflater.read(data, offset, length);
        } catch (IOException e) {
            throw new ConfigException(e);
        }    
    }
    
    
    /**
     * Closes the resources associated.
     */
    public void close() {
        try {
            // Either stream may be null if compress or setInput never ran.
            if (this.deflater != null) {
                this.deflater.close();
            }
            
            if (this.inflater != null) {
                this.inflater.close();
            }
            
        } catch (IOException e) {
            throw new ConfigException(e);
        }
    }


    /**
     * Sets the compression level.
     * @param level the compression level.
     */
    public void setLevel(int level) {
        this.level = level;
    }
}
