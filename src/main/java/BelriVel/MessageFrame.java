package BelriVel;

class MessageFrame{
  private int          payloadLength = 0;
  private int/*u8 */   majorVersion  = 0;
  private int/*u8 */   minorVersion  = 0;
  private int          flags         = 0;
  private byte[]       payload        = null;

  public int getPayloadLength(){
    return payloadLength;
  }

  public int getMajorVersion(){
    return majorVersion;
  }

  public int getMinorVersion(){
    return minorVersion;
  }

  public int getFlags(){
    return flags;
  }

  public byte[] getPayload(){
    return payload;
  }

  public void setMajorVersion(int majorVersion){
    this.majorVersion = majorVersion;
  }

  public void setMinorVersion(int minorVersion){
    this.minorVersion = minorVersion;
  }

  public void setFlags(int flags){
    this.flags = flags;
  }

  public void setPayload(byte[] v){
    this.payload = v;
  }

  public byte[] toBytes(){
    ByteStream hbo = new ByteStream();
    hbo.writeInt(0);
    hbo.writeByte((byte)this.minorVersion);
    hbo.writeInt(this.flags & 0x7fffffff);
    if (this.payload!=null){
      hbo.writeBytes(this.payload);
    }
    // The payload length is written into the leading placeholder.
    hbo.putInt(0,(this.payload==null?0:this.payload.length) << 8 | this.majorVersion & 0xff);
    return hbo.toByteArray();
  }

  public void fromBytes(byte[] data){
      ByteStream hbi = new ByteStream(data);
      this.payloadLength = (hbi.readShort() & 0xffff) << 8 | hbi.readByte() & 0xff;
      this.majorVersion = (int)hbi.readByte()&0xff;
      this.minorVersion = (int)hbi.readByte()&0xff;
      this.flags = hbi.readInt() & 0x7fffffff;
      this.payload = hbi.readBytes(this.payloadLength);
  }
}
