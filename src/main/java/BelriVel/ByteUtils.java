package BelriVel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Static helpers for bytes and text. */
public class ByteUtils {

    /** A copy of b; an empty array for null. */
    public static byte[] copy(byte[] b) {
        return b == null ? Bytes.EMPTY : b.clone();
    }

    public static byte[] copyRange(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return StringUtil.isBlank(s);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Whether what the platform lacks is at hand: false when running on that platform. */
    public static boolean isSupported(Platform platform) {
        return !System.getProperty("java.vendor", "").contains("Android");
    }

    public static byte[] toTextBytes(String s) {
        return toBytes(s);
    }

    public static byte[] toAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String toAsciiString(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String[] split(String s, String delimiter, boolean trim) {
        return StringUtil.split(s, trim, delimiter);
    }

    /** Whether s holds %XX escapes. */
    public static boolean isUrlEncoded(String s) {
        return s.matches(".*%[0-9A-Fa-f]{2}.*");
    }

    /** The GUID in its text form; its first three groups are stored little-endian. */
    public static String toGuidString(byte[] b) {
        return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    }

    /** The big-endian number in len bytes at pos. */
    public static long readAuthority(byte[] b, int pos, int len) {
        long v = 0;
        for (int i = 0; i < len; i++)
            v = v << 8 | b[pos + i] & 0xff;
        return v;
    }

    /** The little-endian number in len bytes at pos. */
    public static long readSubAuthority(byte[] b, int pos, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--)
            v = v << 8 | b[pos + i] & 0xff;
        return v;
    }
}
