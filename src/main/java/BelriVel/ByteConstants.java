/*
 * Holds the carriage-return line-feed byte pair as a shared constant array.
 */
package BelriVel;

public class ByteConstants {
    public static final byte[] CRLF = {13, 10};
}
