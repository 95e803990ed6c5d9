/*
 * Encrypts the wrapped input as it is read: fillInput pulls up to 8192 bytes, transformBlock runs
 * them through a CBC cipher with PKCS7 padding that is set to include the IV, and read hands out
 * the ciphertext. Any ciphertext beyond a request stays in outBuffer for the next call. The
 * inputEnded flag is set when the source returns nothing. It is passed to the cipher with each
 * chunk and lets read report end of stream once outBuffer is drained.
 */
package BelriVel;

import java.io.IOException;
import java.io.InputStream;

//Transforms the underlying stream chunk by chunk with a CBC cipher using PKCS#7 padding,
//with the IV included.
class EncryptingInputStream extends BaseInputStream {
    protected BlockCipher cipher;
    private InputStream input;
    private boolean inputEnded;
    private byte[] inBuffer;
    private byte[] outBuffer;
    private int inCount;
    private int outPos;

    public EncryptingInputStream(InputStream input, byte[] key) {
        this.input = input;
        cipher = new BlockCipher();
        cipher.setCipherMode("CBC");
        cipher.setPaddingMode("PKCS7");
        cipher.setKey(key);
        cipher.config("IncludeIV=true");
        inBuffer = new byte[8192];
    }

    /**
     * Fills inBuffer from the start and loops because one read may return fewer bytes than asked.
     * It stops early and marks the end when the source returns 0 or -1.
     */
    private void fillInput() throws IOException {
        inCount = 0;
        while (inCount < inBuffer.length) {
            int n = input.read(inBuffer, inCount, inBuffer.length - inCount);
            if (n <= 0) {
                inputEnded = true;
                return;
            }
            inCount += n;
        }
    }

    private void transformBlock() {
        // The cipher takes a whole array, so a short final chunk is copied out first: 100 bytes
        // before the end give a 100-byte array, not 8192 bytes with stale tail data.
        if (inCount < inBuffer.length) {
            byte[] partial = new byte[inCount];
            System.arraycopy(inBuffer, 0, partial, 0, inCount);
            outBuffer = cipher.transform(partial, inputEnded);
        } else {
            outBuffer = cipher.transform(inBuffer, inputEnded);
        }
        outPos = 0;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // End of stream is reported only once input is exhausted and every ciphertext byte has
        // been handed out. Before that, leftover output is served first, then new chunks are
        // transformed until the request is met.
        if (inputEnded && outPos == outBuffer.length) {
            return -1;
        }
        int copied = 0;
        if (outBuffer != null && outPos < outBuffer.length) {
            int n = Math.min(outBuffer.length - outPos, length - copied);
            System.arraycopy(outBuffer, outPos, buffer, offset, n);
            outPos += n;
            copied += n;
        }
        while (copied < length && !inputEnded) {
            fillInput();
            transformBlock();
            int n = Math.min(outBuffer.length, length - copied);
            System.arraycopy(outBuffer, 0, buffer, offset + copied, n);
            // Setting outPos to n leaves any ciphertext beyond the request for the next call.
            outPos = n;
            copied += n;
        }
        return copied;
    }

    @Override
    public void close() throws IOException {
        input.close();
        super.close();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b);
        if (n == -1) {
            return -1;
        }
        // Masks the byte to 0..255 so a 0xFF byte is not confused with the -1 end marker.
        return b[0] & 0xff;
    }
}
