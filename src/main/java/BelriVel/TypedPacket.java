/*
 * A packet with a numeric type and a byte payload that can write itself to a ProtocolStream and be
 * read back from one. readFrom reads a varint type and a varint length, and rewinds and returns
 * null when the header or body is incomplete. Otherwise it builds the frame subclass matching the
 * type and drops the consumed bytes from the stream. Subclasses hook in through beforeWrite and
 * onPayloadSet.
 */
package BelriVel;

class TypedPacket {
   protected long type = 0;
   protected byte[] payload = Bytes.EMPTY;

   public long getType() {
      return type;
   }

   public void writeTo(ProtocolStream stream) {
      // beforeWrite lets a subclass prepare type or payload just before they are written.
      beforeWrite();
      stream.write(type);
      stream.write(payload);
   }

   protected void beforeWrite() {
   }

   public void setPayload(byte[] bytes) {
      payload = ByteUtils.copy(bytes);
      // onPayloadSet runs only for a non-empty payload.
      if (payload.length > 0) {
         onPayloadSet();
      }
   }

   protected void onPayloadSet() {
   }

   protected void setPayloadInternal(byte[] bytes) {
      if (bytes == null) {
         payload = Bytes.EMPTY;
      }
      payload = ByteUtils.copy(bytes);
   }

   public static TypedPacket readFrom(ProtocolStream stream) {
      // Fewer than two bytes cannot hold both varints, so nothing is read.
      if (stream.available() < 2) return null;

      int type = -1;
      int len = -1;

      int pos = stream.position();
      TypedPacket p = null;

      try {
         type = (int) stream.readVarint();
         len = (int) stream.readVarint();
      } catch (Exception e) {
         stream.reset(pos);
         return null;
      }

      // A body that is not yet fully buffered rewinds to pos so a later call can retry once more
      // data has arrived.
      if ((stream.remaining() < len)) {
         stream.reset(pos);
         return null;
      }

      switch (type) {
         case 0:
            p = new Http3DataFrame();
            break;
         case 1:
            p = new Http3HeadersFrame();
            break;
         case 3:
            p = new Http3CancelPushFrame();
            break;
         case 4:
            p = new Http3SettingsFrame();
            break;
         case 5:
            p = new Http3PushPromiseFrame();
            break;
         case 7:
            p = new GoawayFrame();
            break;
         case 13:
            p = new MaxPushIdFrame();
            break;
         default:
            // unknown type: skip its body and read the next packet
            if (len > 0) {
               stream.readBytes(len);
            }
            // Consumed bytes are removed before recursing, so each skipped packet shrinks the
            // stream, and the recursion ends at a known frame or an incomplete one.
            stream.consume(0, stream.position());
            stream.compact();
            return readFrom(stream);
      }

      // A known frame takes exactly len bytes as its payload; a zero length leaves it empty and
      // skips onPayloadSet.
      p.setPayload(stream.readBytes(len));
      stream.consume(0, stream.position());
      stream.compact();
      return p;
   }
}
