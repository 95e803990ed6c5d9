package BelriVel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Static helpers for UTF-8 bytes. */
public class Utf8Codec {

    public static String decode(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The len bytes at off, as a new array.
     */
    public static byte[] convert(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }
}
