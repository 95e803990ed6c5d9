package BelriVel;

import java.nio.charset.StandardCharsets;

/** Text and numbers as bytes. */
public class ByteConverter {

    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The value as that many bytes, the most significant first. */
    public static byte[] toBytes(long value, int count) {
        byte[] out = new byte[count];
        for (int i = count - 1; i >= 0; i--, value >>= 8)
            out[i] = (byte) value;
        return out;
    }
}
