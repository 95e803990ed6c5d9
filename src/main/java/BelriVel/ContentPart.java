/*
 * Plain holder for one content part's label, writer, bytes, size, MIME type, payload, offset and
 * checksum, with every byte array starting empty rather than null.
 */
package BelriVel;

class ContentPart {
   public String label = "";
   public ContentWriter writer = new ContentWriter();
   public byte[] content = Bytes.EMPTY;
   public long size = 0L;
   public String mimeType = "";
   public int count = 0;
   public byte[] payload;
   public long offset;
   public byte[] checksum;

   public ContentPart() {
      this.payload = Bytes.EMPTY;
      this.offset = 0L;
      this.checksum = Bytes.EMPTY;
   }
}
