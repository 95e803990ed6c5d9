/*
 * Decodes LZMA bits one at a time, each against an adaptive 11-bit probability kept in the
 * caller's short array.
 */
package BelriVel;

import java.io.IOException;
import java.io.InputStream;

/** The LZMA range decoder: reads what RangeEncoder writes. */
public class RangeDecoder {
    private InputStream in;
    private int range = -1;
    private int code;

    public RangeDecoder(InputStream in) throws IOException {
        this.in = in;
        for (int i = 0; i < 5; i++)
            code = code << 8 | in.read();
    }

    /** Sets each probability to one half. */
    public static void initBitModels(short[] probs) {
        java.util.Arrays.fill(probs, (short) 1024);
    }

    public int decodeBit(short[] probs, int index) throws IOException {
        int prob = probs[index];
        int bound = (range >>> 11) * prob;
        int bit;
        // Flipping the sign bit turns the signed comparison into an unsigned one.
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            // Probabilities move by 1/32 of the distance to their bound: 1024 becomes 1056 after a
            // 0, or 992 after a 1.
            probs[index] = (short) (prob + ((2048 - prob) >>> 5));
            bit = 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (prob - (prob >>> 5));
            bit = 1;
        }
        // Once range falls under 2^24, it is shifted up a byte and one more input byte is read.
        if ((range & 0xFF000000) == 0) {
            code = code << 8 | in.read();
            range <<= 8;
        }
        return bit;
    }
}
