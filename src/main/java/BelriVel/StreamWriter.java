package BelriVel;

public abstract interface StreamWriter extends BaseStreamWriter
{
  public abstract void writeBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

  public abstract void writeChunk(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

  public abstract void writeRecord(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean);

  public abstract void startSection();

  public abstract void endSection();

  public abstract void onError(int paramInt, String paramString);
}
