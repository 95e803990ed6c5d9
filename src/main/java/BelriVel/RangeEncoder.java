/*
 * Binary range coder. encodeBit narrows a 32-bit range in proportion to an adaptive probability
 * out of 2048 and then updates that probability. shiftLow moves settled bytes of low into the
 * buffer, holding back a run of 0xFF bytes in cache/cacheSize until it knows whether a carry
 * arrives. The bit-tree helpers code multi-bit symbols through a tree of probabilities, and the
 * static price methods estimate costs from a precomputed table without encoding anything. Use it
 * as reset, encode, flush, then writeTo; writing past bufferSize throws
 * ArrayIndexOutOfBoundsException.
 */
package BelriVel;

import java.io.IOException;
import java.io.OutputStream;

/** Range encoder that writes into a fixed-size buffer. */
public final class RangeEncoder extends EncoderBase {
	public static int toPriceIndex(int i) {
		return i << 4;
	}

	private byte cache;
	private int range;
	private long low;
	private int cacheSize;
	private final byte[] buffer;
	private int bufferPos;
	// Bit prices, indexed by probability >>> 4
	private static final int[] priceTable = new int[128];

	static {
		int i;

		for (i = 8; i < 2048; i += 16) {
			int j = i;
			int l = 0;
			for (int k = 0; k < 4; k++) {
				j = j * j;
				l <<= 1;
				while ((j & ~0xFFFF) != 0) {
					j >>>= 1;
					l++;
				}
			}
			priceTable[i >> 4] = 161 - l;
		}
	}

	public RangeEncoder(final int bufferSize) {
		this.buffer = new byte[bufferSize];
		reset();
	}

	public void reset() {
		low = 0;
		// -1 sets all 32 bits, which is the largest unsigned range.
		range = -1;
		cache = 0;
		cacheSize = 1;
		bufferPos = 0;
	}

	public int encodedSize() {
		// Predicts the size after flush. Straight after reset it gives 0 + 1 + 5 - 1 = 5, and
		// flush then writes 5 bytes.
		return bufferPos + cacheSize + 5 - 1;
	}

	public int flush() {
		for (int i = 0; i < 5; ++i) {
			shiftLow();
		}
		return bufferPos;
	}

	public void writeTo(final OutputStream outStream) throws IOException {
		outStream.write(buffer, 0, bufferPos);
	}

	private void shiftLow() {
		int LowHi = (int) (low >>> 32);
		// A carry into bit 32, or a top byte below 0xFF, settles the held bytes: first the cached
		// byte plus the carry, then cacheSize-1 bytes of 0xFF plus the carry (these wrap to 0x00
		// when there is a carry). Otherwise the top byte is 0xFF and is only counted.
		if ((LowHi != 0) || (low < 0xFF000000L)) {
			int temp = cache;
			do {
				buffer[bufferPos++] = (byte) (temp + LowHi);
				temp = 0xFF;
			} while (--cacheSize != 0);
			cache = (byte) (low >>> 24);
		}
		cacheSize++;
		low = (low & 0x00FFFFFF) << 8;
	}

	public void encodeBit(final short[] probs, final int index, final int symbol) {
		int prob = probs[index];
		int newBound = (range >>> 11) * prob;
		if (symbol == 0) {
			range = newBound;
			prob += (2048 - prob) >>> 5;
		} else {
			// The mask reads newBound as unsigned before adding it to the 64-bit low.
			low += newBound & 0xFFFFFFFFL;
			range -= newBound;
			prob -= prob >>> 5;
		}
		probs[index] = (short) prob;
		// Once the top byte of range is zero, a byte is shifted out so range keeps more than 24
		// significant bits.
		if ((range & ~0xFFFFFF) == 0) {
			range <<= 8;
			shiftLow();
		}
	}

	public static int getPrice(final int Prob, final int symbol) {
		assert (symbol == 0) || (symbol == 1);

		// Symbol 1 prices the complement of Prob. Prob 1024 gives index 64 for symbol 0 and
		// 1023>>>4 = 63 for symbol 1.
		return priceTable[(Prob ^ (-symbol & 0x7FF)) >>> 4];
	}

	public void bitTreeEncode(final short[] Probs, final int symbol) {
		// Codes the most significant bit first; Probs.length must be a power of two greater than
		// symbol. With length 8 and symbol 5, bits 1, 0, 1 are coded at nodes 1, 3 and 6.
		int m = 1;
		int bitIndex = Probs.length;
		do {
			bitIndex >>>= 1;
			final int bit = symbol & bitIndex;
			encodeBit(Probs, m, bit);
			m <<= 1;
			if (bit != 0) {
				m |= 1;
			}
		} while (bitIndex != 1);
	}

	public static int bitTreeGetPrice(final short[] Probs, final int symbol) {
		int price = 0;
		// Walks from the leaf up to the root, so it sums the same nodes bitTreeEncode uses: for
		// length 8 and symbol 5 those are nodes 6, 3 and 1.
		int bitIndex = symbol | Probs.length;
		do {
			int bit = bitIndex & 1;
			bitIndex >>>= 1;
			price += getPrice(Probs[bitIndex], bit);
		} while (bitIndex != 1);
		return price;
	}

	public void reverseBitTreeEncode(final short[] Probs, final int symbol) {
		int m = 1;
		// Codes the least significant bit first. With length 8 and symbol 6, bits 0, 1, 1 are
		// coded at nodes 1, 2 and 5.
		int bitIndex = symbol | Probs.length;
		do {
			final int bit = bitIndex & 1;
			bitIndex >>>= 1;
			encodeBit(Probs, m, bit);
			m = (m << 1) | bit;
		} while (bitIndex != 1);
	}

	public static int reverseBitTreeGetPrice(final short[] Probs, final int symbol) {
		int price = 0;
		int m = 1;
		int bitIndex = symbol | Probs.length;
		do {
			final int bit = bitIndex & 1;
			bitIndex >>>= 1;
			price += getPrice(Probs[m], bit);
			m = (m << 1) | bit;
		} while (bitIndex != 1);
		return price;
	}

	public void directEncodeBits(int symbol, int numTotalBits) {
		// Codes numTotalBits bits, most significant first, at a fixed half probability each;
		// numTotalBits must be at least 1.
		do {
			range >>>= 1;
			final int bit = (symbol >>> --numTotalBits) & 1;
			low += range & (0 - bit);
			if ((range & ~0xFFFFFF) == 0) {
				range <<= 8;
				shiftLow();
			}
		} while (numTotalBits != 0);
	}
}
