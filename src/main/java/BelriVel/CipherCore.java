package BelriVel;

/** The AES block cipher (FIPS 197) on a schedule of 32-bit round-key words. */
class CipherCore {
    private static final int[] SBOX = new int[256];

    static {
        // the S-box: the inverse in GF(2^8), then the affine map; p runs over the powers of 3, q over those of its inverse
        int p = 1, q = 1;
        do {
            p = p ^ p << 1 ^ ((p & 0x80) != 0 ? 0x11B : 0);
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xff;
            if ((q & 0x80) != 0)
                q ^= 0x09;
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            SBOX[p] = x ^ 0x63;
        } while (p != 1);
        SBOX[0] = 0x63;
    }

    private static int rotl8(int x, int s) {
        return (x << s | x >> 8 - s) & 0xff;
    }

    private static int subWord(int w) {
        return SBOX[w >>> 24] << 24 | SBOX[w >>> 16 & 0xff] << 16 | SBOX[w >>> 8 & 0xff] << 8 | SBOX[w & 0xff];
    }

    /** Expands a 16, 24 or 32 byte key into encKeys; returns the number of rounds. */
    public static int expandKey(byte[] key, int off, int len, int[] encKeys, int[] decKeys) {
        int nk = len / 4;
        int rounds = nk + 6;
        int rcon = 1;
        for (int i = 0; i < 4 * (rounds + 1); i++) {
            if (i < nk) {
                encKeys[i] = (int) ByteUtils.readAuthority(key, off + 4 * i, 4);
                continue;
            }
            int t = encKeys[i - 1];
            if (i % nk == 0) {
                t = subWord(t << 8 | t >>> 24) ^ rcon << 24;
                rcon = xtime(rcon);
            } else if (nk > 6 && i % nk == 4)
                t = subWord(t);
            encKeys[i] = encKeys[i - nk] ^ t;
        }
        return rounds;
    }

    private static int xtime(int b) {
        return (b << 1 ^ ((b & 0x80) != 0 ? 0x1B : 0)) & 0xff;
    }

    /** Encrypts the 16-byte block in buffer in place. */
    public static void processBlocks(byte[] buffer, int[] keys, int rounds) {
        byte[] s = buffer;
        for (int r = 0; r <= rounds; r++) {
            if (r > 0) {
                byte[] t = new byte[16];
                // SubBytes and ShiftRows: row i moves left by i columns
                for (int c = 0; c < 4; c++)
                    for (int i = 0; i < 4; i++)
                        t[4 * c + i] = (byte) SBOX[s[4 * ((c + i) % 4) + i] & 0xff];
                for (int c = 0; r < rounds && c < 4; c++) {
                    int a0 = t[4 * c] & 0xff, a1 = t[4 * c + 1] & 0xff, a2 = t[4 * c + 2] & 0xff, a3 = t[4 * c + 3] & 0xff;
                    int all = a0 ^ a1 ^ a2 ^ a3;
                    t[4 * c] ^= all ^ xtime(a0 ^ a1);
                    t[4 * c + 1] ^= all ^ xtime(a1 ^ a2);
                    t[4 * c + 2] ^= all ^ xtime(a2 ^ a3);
                    t[4 * c + 3] ^= all ^ xtime(a3 ^ a0);
                }
                System.arraycopy(t, 0, s, 0, 16);
            }
            for (int i = 0; i < 16; i++)
                s[i] ^= keys[4 * r + i / 4] >>> 24 - 8 * (i % 4);
        }
    }
}
