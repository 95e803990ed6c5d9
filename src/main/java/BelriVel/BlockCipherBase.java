package BelriVel;

import java.util.Arrays;

/** A block cipher run over whole messages: PKCS#7 padding and CBC chaining when enabled; subclasses transform one block in buffer. */
abstract class BlockCipherBase {
    protected boolean chainingEnabled;
    protected boolean paddingEnabled;
    protected byte[] buffer;
    private byte[] iv;
    private int blockSize;

    /** The initialization vector is the count bytes of iv at offset. */
    BlockCipherBase(byte[] iv, int blockSize, int keySize, int offset, int count, int flags) {
        this.iv = Arrays.copyOfRange(iv, offset, offset + count);
        this.blockSize = blockSize;
    }

    protected abstract void transformBlocks() throws Exception;

    public byte[] encrypt(byte[] data) throws Exception {
        int n = paddingEnabled ? (data.length / blockSize + 1) * blockSize : data.length;
        byte[] out = Arrays.copyOf(data, n);
        Arrays.fill(out, data.length, n, (byte) (n - data.length));
        byte[] prev = iv;
        for (int i = 0; i < n; i += blockSize) {
            buffer = Arrays.copyOfRange(out, i, i + blockSize);
            for (int j = 0; chainingEnabled && j < blockSize; j++)
                buffer[j] ^= prev[j];
            transformBlocks();
            System.arraycopy(buffer, 0, out, i, blockSize);
            prev = buffer;
        }
        return out;
    }
}
