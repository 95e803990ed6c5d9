/*
 * Shared constants: an empty byte array and the CRLF line ending as text.
 */
package BelriVel;

public class Bytes {
    public static final byte[] EMPTY = new byte[0];
    public static final String LINE_END = "\r\n";
}
