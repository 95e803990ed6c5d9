/*
 * HTTP/3 PUSH_PROMISE frame whose payload is a variable-length push id followed by the encoded
 * field section; beforeWrite builds the payload from the fields and onPayloadSet parses it back.
 */
package BelriVel;

class Http3PushPromiseFrame extends TypedPacket {
  /**
   * Stays -1 until a payload is parsed.
   */
  private long pushId = -1;
  private byte[] encodedFieldSection = Bytes.EMPTY;

  public Http3PushPromiseFrame() {
    this.type = 0x05;
  }

  public byte[] getEncodedFieldSection() {
    return encodedFieldSection;
  }

  @Override
  protected void beforeWrite() {
    ProtocolStream stream = new ProtocolStream();
    stream.writeVarInt(pushId);
    stream.writeBytes(encodedFieldSection);
    setPayloadInternal(stream.toByteArray());
  }

  @Override
  protected void onPayloadSet() {
    ProtocolStream stream = new ProtocolStream(payload);
    pushId = stream.readVarInt();
    // Every byte after the push id belongs to the field section.
    encodedFieldSection = stream.readBytes(stream.available());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[Http3.PushPromiseFrame]");
    sb.append(" Length(");
    sb.append(payload.length);
    sb.append(")");
    sb.append(", PushId(");
    sb.append(pushId);
    sb.append(")");
    sb.append(", EncodedFieldSection(");
    sb.append(ByteUtils.toHex(encodedFieldSection));
    sb.append(")");
    return sb.toString();
  }
}
