/*
 * Holds a named binary value with a type code and an optional BinaryFormat, and can render GUID-
 * or SID-named data through that format. getDecodedData returns formatted bytes only when a format
 * is set, the name ends with GUID or Sid and the data suits. In every other case, including any
 * exception while formatting, it returns the raw bytes unchanged. getText keeps the original
 * string only until setData replaces the bytes.
 */
package BelriVel;

public class BinaryValue extends BaseBinary
{
  private int type;
  private String name;
  private byte[] data;
  /**
   * Set only by the string constructor and cleared by setData, so it never describes bytes set
   * later.
   */
  private String text = null;
  private BinaryFormat binaryFormat;

  public BinaryValue()
  {
    this("", "", 0);
  }

  public BinaryValue(String name, String data, int type)
  {
    this(name, ByteUtils.toBytes(data), type);
    this.text = data;
  }

  public BinaryValue(String name, byte[] data, int type)
  {
    this(null, name, data, type);
  }

  public BinaryValue(BinaryFormat fmt, String name, byte[] data, int type) {
    this.binaryFormat = fmt;
    this.type = type;
    this.name = name;
    this.data = data;
  }

  public int getType()
  {
    return this.type;
  }

  public String getName()
  {
    return this.name; }

  public byte[] getData() {
    return this.data; }

  public byte[] getDecodedData()
  {
    return decodeBinary(getData());
  }

  public String getText()
  {
    return this.text;
  }

  public void setData(byte[] data)
  {
    this.data = data;
    this.text = null;
  }

  public void setBinaryFormat(BinaryFormat fmt) {
    this.binaryFormat = fmt;
  }

  private byte[] decodeBinary(byte[] data)
  {
    byte[] result = data;
    try
    {
      if ((this.binaryFormat != null) && (!ByteUtils.isBlank(this.name)) && (data != null) && (data.length > 0)) {
        if ((this.binaryFormat.isGuidFormat()) && (this.name.endsWith("GUID"))) {
          result = this.binaryFormat.encode(ByteUtils.toGuidString(data));
        } else if ((this.binaryFormat.isSidFormat()) && (this.name.endsWith("Sid")) && (data.length >= 8)) {
          // binary SID: revision, sub-authority count, 6-byte authority, then 4-byte sub-authorities
          int pos = 0;
          // pos walks the header: byte 0 is the revision, byte 1 the count and bytes 2 to 7 the
          // authority; with a count of 2 the sub-authorities use bytes 8 to 15 and pos ends at 16.
          String revision = "S" + "-" + data[(pos++)];

          byte subAuthorityCount = data[(pos++)];

          String sbSid = revision + "-" + ByteUtils.readAuthority(data, pos, 6);
          pos += 6;

          for (int i = 0; i < subAuthorityCount; ++i)
          {
            sbSid = sbSid + "-" + ByteUtils.readSubAuthority(data, pos, 4);
            pos += 4;
          }

          result = this.binaryFormat.encode(sbSid);
        }
      }
    } catch (Exception ignore) {
    }
    return result;
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  @Override
  public String getEncoding()
  {
    // Format version 3 and above always reports UTF8; with no format, or a version below 3, the
    // base encoding applies.
    if ((this.binaryFormat == null) || (this.binaryFormat.getVersion() < 3)) {
      return super.getEncoding();
    }
    return "UTF8";
  }
}
