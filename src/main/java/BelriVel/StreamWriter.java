/*
 * Output interface for writing byte ranges and chunks, records with three strings and a flag
 * array, section start and end markers, and error reports with a code.
 */
package BelriVel;

public abstract interface StreamWriter extends BaseStreamWriter
{
  public abstract void writeBytes(byte[] data, int offset, int length);

  public abstract void writeChunk(byte[] data, int offset, int length);

  public abstract void writeRecord(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean);

  public abstract void startSection();

  public abstract void endSection();

  public abstract void onError(int code, String message);
}
