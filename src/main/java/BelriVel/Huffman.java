/*
 * Builds the HPACK canonical Huffman tables once, at class load, from a string of code lengths.
 * encode packs each ASCII symbol's code into bytes. decode grows a code bit by bit and, at each
 * length, checks whether the code falls within that length's range of codes.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;

/** The HPACK Huffman code (RFC 7541, Appendix B): a canonical code, given by the length of each symbol's code. */
class Huffman {
    /**
     * Holds one character per symbol from 0 to 256. A symbol's code length is its character's
     * offset from 'A' plus 5, so lengths run from 5 to 30.
     */
    private static final String LENGTHS = "ISXXXXXXXTZXXZXXXXXXXXZXXXXXXXXXBFFHIBDGFFDGDBBBAAABBBBBBBCDKBHFIBCCCCCCCCCCCCCCCCCCCCCCDCDIOIJBKABABABBB"
            + "ACCBBBABCBAABCCCCCKGJIXPRPPRRRSRSSSSSTSTTRSTSSSSQRSRSSTRQPRRSSQSRRTQRSSQQRQSRSSPRRRSRRSVVPORSRUVVVWWVTUOQVWWVWTQQ"
            + "VVXWWWPTPQRQQSRRUUTTVSVWVVWWWWWXWWWWWVZ";
    private static final int[] CODES = new int[257];
    private static final int[] LENGTH = new int[257];
    // symbols by code, and per length the first code and its place among them
    private static final int[] SYMBOLS = new int[257];
    private static final int[] FIRST_CODE = new int[31];
    private static final int[] FIRST_INDEX = new int[31];
    private static final int[] COUNT = new int[31];

    static {
        // Codes are assigned canonically: within one length they rise in symbol order. After each
        // length the counter shifts left, so the first code of length n+1 is one past the last
        // code of length n, doubled.
        int code = 0;
        int n = 0;
        for (int len = 5; len <= 30; len++) {
            FIRST_CODE[len] = code;
            FIRST_INDEX[len] = n;
            for (int s = 0; s < 257; s++)
                if (LENGTHS.charAt(s) - 'A' + 5 == len) {
                    LENGTH[s] = len;
                    CODES[s] = code++;
                    SYMBOLS[n++] = s;
                    COUNT[len]++;
                }
            code <<= 1;
        }
    }

    public static byte[] encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long bits = 0;
        int pending = 0;
        for (byte b : ByteUtils.toAsciiBytes(text)) {
            // Only the low pending bits are still unwritten. Pending stays at most 7 + 30 bits,
            // which fits in the long, so bits shifted out at the top were already written.
            bits = bits << LENGTH[b & 0xff] | CODES[b & 0xff];
            for (pending += LENGTH[b & 0xff]; pending >= 8; pending -= 8)
                out.write((int) (bits >> pending - 8));
        }
        if (pending > 0)
            out.write((int) (bits << 8 - pending | 0xff >> pending));
        return out.toByteArray();
    }

    public static String decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = 0;
        int len = 0;
        for (int i = 0; i < data.length * 8; i++) {
            code = code << 1 | data[i / 8] >> 7 - i % 8 & 1;
            // A code is complete once its offset from its length's first code is below that
            // length's count. Lengths with no codes have a count of 0, so decoding keeps reading
            // bits. Bits at the end that form no complete code are dropped.
            if (++len >= 5 && code - FIRST_CODE[len] < COUNT[len]) {
                int s = SYMBOLS[FIRST_INDEX[len] + code - FIRST_CODE[len]];
                if (s == 256)
                    throw new ConfigException(1, "COMPRESSION_ERROR: EOS in a Huffman string");
                out.write(s);
                code = len = 0;
            }
        }
        return ByteUtils.toAsciiString(out.toByteArray());
    }
}
