/*
 * Block cipher over 16-byte blocks: the constructor expands the key into roundKeys, keeps the
 * returned round count, and enables chaining and padding; transformBlocks runs the buffered data
 * through those keys.
 */
package BelriVel;

class KeyScheduledCipher extends BlockCipherBase {

    private int[] roundKeys = new int[64];
    private int rounds = 10;

    KeyScheduledCipher(byte[] key, byte[] iv, int offset, int count, int flags) {
        super(iv, 16, 16, offset, count, flags);
        rounds = CipherCore.expandKey(key, 0, key.length, roundKeys, new int[64]);

        chainingEnabled = true;
        paddingEnabled = true;
    }

    @Override
    protected void transformBlocks() throws Exception {
        CipherCore.processBlocks(buffer, roundKeys, rounds);
    }
}
