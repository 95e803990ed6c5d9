/*
 * Decodes numBits-bit symbols by walking a binary tree of adaptive bit probabilities, one
 * range-decoded bit per level, either most-significant bit first or lowest bit first.
 */
package BelriVel;

import java.io.IOException;

public class BitTreeDecoder
{
    short[] probs;
    int numBits;

    public BitTreeDecoder(int numBits)
    {
        this.numBits = numBits;
        // Tree nodes are indexed from 1, so slot 0 is unused and 1 << numBits slots hold every
        // internal node.
        probs = new short[1 << numBits];
    }

    public void reset()
    {
        RangeDecoder.initBitModels(probs);
    }

    public int decode(RangeDecoder rangeDecoder) throws IOException
    {
        int m = 1;
        for (int i = numBits; i != 0; i--)
            m = (m << 1) + rangeDecoder.decodeBit(probs, m);
        // m ends with a leading 1 above the symbol; for numBits 3 and bits 1,0,1, m runs 1, 3, 6,
        // 13, and 13 - 8 = 5.
        return m - (1 << numBits);
    }

    public int decodeReverse(RangeDecoder rangeDecoder) throws IOException
    {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++)
        {
            int bit = rangeDecoder.decodeBit(probs, m);
            m <<= 1;
            m += bit;
            // The first decoded bit lands in bit 0, so bits 1,0,1 give symbol 5, while m still
            // follows the tree path.
            symbol |= (bit << i);
        }
        return symbol;
    }

    public static int decodeReverseAt(short[] probs, int startIndex,
            RangeDecoder rangeDecoder, int numBits) throws IOException
    {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++)
        {
            // Reads a subtree stored at startIndex in a shared array, so probs needs at least
            // startIndex + (1 << numBits) entries.
            int bit = rangeDecoder.decodeBit(probs, startIndex + m);
            m <<= 1;
            m += bit;
            symbol |= (bit << i);
        }
        return symbol;
    }
}
