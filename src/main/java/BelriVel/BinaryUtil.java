package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class BinaryUtil {
   public static long MASK_24 = 16777215L;

   public static String readString(ByteReader reader, Charset charset) throws Exception {
      return reader.readString(reader.readLength(), charset);
   }

   public static void writeNullTerminated(ByteWriter writer, String text, Charset charset) throws Exception {
      writer.writeString(text + "\u0000", charset);
   }

   public static long readUInt32(ByteReader reader) throws IOException {
      long byte0 = reader.readByte();
      long byte1 = reader.readByte();
      long byte2 = reader.readByte();
      return (long)reader.readByte() << 24 | byte2 << 16 | byte1 << 8 | byte0;
   }

   // The string ends at a run of charWidth zero bytes.
   public static String readTerminatedString(ByteReader reader, Charset charset, int charWidth) throws IOException {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      while(reader.hasRemaining()) {
         byte[] value = new byte[charWidth];
         boolean terminated = true;
         int index = 0;

         while(index < charWidth) {
            value[index] = (byte)reader.readByte();
            if(value[index] != 0) {
               terminated = false;
            }

            ++index;
         }

         if(terminated) {
            break;
         }

         stream.write(value, 0, charWidth);
      }

      byte[] bytes = stream.toByteArray();
      return ByteReader.decode(bytes, 0, bytes.length, charset);
   }
}
