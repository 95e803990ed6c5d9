/*
 * Declares a codec contract over byte arrays: paired encode and decode calls, paired encrypt and
 * decrypt calls, and two write calls for records and blocks. Every method declares a checked
 * exception, so callers must handle failure.
 */
package BelriVel;

public interface BlockCodec 
{
	void writeRecord(String id, byte[] flags, byte[] start, boolean b, int i, int length, String value) throws CodecException;
	byte[] encode(byte[] value, int i, int length, boolean date) throws Exception;
	byte[] decode(byte[] msg, int start, int iterations, boolean seqNo) throws Exception;
	void writeBlock(byte[] data, int offset, byte[] prev, boolean sync) throws CodecException;
	byte [] encrypt(byte [] buffer, int maxLength, int seqNo, boolean confidential)
			throws java.lang.Exception;

	byte [] decrypt(byte [] buffer, int len, int seqNo, boolean decrypt)
			throws java.lang.Exception;	
}
