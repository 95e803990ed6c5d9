package BelriVel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Static helpers for UTF-8 bytes. */
public class Utf8Codec {

    public static byte[] encode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The len bytes at off, as a new array.
     */
    public static byte[] convert(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    public static String decode(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    /** The decimal text of value, as UTF-8 bytes. */
    public static byte[] encodeInt(int value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }
}
