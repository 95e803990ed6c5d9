/*
 * Holds a byte array together with a long position and an int mark, both starting at zero.
 */
package BelriVel;

class ByteChunk
{
	public byte [] data = null;
	public long position = 0;
	public int mark = 0;

	ByteChunk(byte [] b)
	{
		data = b;
	}
}
