/*
 * Wraps a stream with a BlockCipher that is keyed by the caller and set to IncludeIV=true.
 */
package BelriVel;

import java.io.IOException;
import java.io.OutputStream;

//Encrypts what is written with a CBC cipher using PKCS#7 padding, the IV first: what EncryptingInputStream reads.
class EncryptingOutputStream extends OutputStream {
    private final OutputStream output;
    private final BlockCipher cipher = new BlockCipher(true);

    public EncryptingOutputStream(OutputStream output, byte[] key) {
        this.output = output;
        cipher.setKey(key);
        cipher.config("IncludeIV=true");
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Only the len bytes from off are copied and encrypted, so the caller's buffer is not
        // kept.
        output.write(cipher.transform(java.util.Arrays.copyOfRange(b, off, off + len), false));
    }

    @Override
    public void close() throws IOException {
        // close passes an empty array with true, so it must be the last call; the underlying
        // stream is closed only after that final output is written.
        output.write(cipher.transform(new byte[0], true));
        output.close();
    }
}
