/*
 * Holds one framed message and converts it to and from bytes. As fromBytes reads it, the frame
 * starts with a 9-byte header, followed by the payload. The header has four bytes packing a 24-bit
 * payload length above an 8-bit type, then one flags byte, then a 4-byte stream id with its top
 * bit cleared.
 */
package BelriVel;

class MessageFrame{
  /**
   * Only set by fromBytes; toBytes derives the length from the payload instead.
   */
  private int          payloadLength = 0;
  private int/*u8 */   type          = 0;
  private int/*u8 */   flags         = 0;
  private int          streamId      = 0;
  private byte[]       payload        = null;

  public int getPayloadLength(){
    return payloadLength;
  }

  public int getType(){
    return type;
  }

  public int getFlags(){
    return flags;
  }

  public int getStreamId(){
    return streamId;
  }

  public byte[] getPayload(){
    return payload;
  }

  public void setType(int type){
    this.type = type;
  }

  public void setFlags(int flags){
    this.flags = flags;
  }

  public void setStreamId(int streamId){
    this.streamId = streamId;
  }

  public void setPayload(byte[] v){
    this.payload = v;
  }

  public byte[] toBytes(){
    ByteStream hbo = new ByteStream();
    hbo.writeInt(0);
    hbo.writeByte((byte)this.flags);
    hbo.writeInt(this.streamId & 0x7fffffff);
    if (this.payload!=null){
      hbo.writeBytes(this.payload);
    }
    // The payload length is written into the leading placeholder.
    hbo.putInt(0,(this.payload==null?0:this.payload.length) << 8 | this.type & 0xff);
    return hbo.toByteArray();
  }

  public void fromBytes(byte[] data){
      ByteStream hbi = new ByteStream(data);
      // Reassembles the 24-bit length from a 16-bit read and an 8-bit read, masking each to avoid
      // sign extension. The type byte follows.
      this.payloadLength = (hbi.readShort() & 0xffff) << 8 | hbi.readByte() & 0xff;
      this.type = (int)hbi.readByte()&0xff;
      this.flags = (int)hbi.readByte()&0xff;
      this.streamId = hbi.readInt() & 0x7fffffff;
      // Reads payloadLength bytes following the 9-byte header.
      this.payload = hbi.readBytes(this.payloadLength);
  }
}
