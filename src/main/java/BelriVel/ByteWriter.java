/*
 * Extends ByteArrayOutputStream with writeString, which encodes text in the given charset and
 * appends the bytes without any length prefix.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** Collects written bytes. */
public class ByteWriter extends ByteArrayOutputStream {
    public void writeString(String text, Charset charset) {
        byte[] b = text.getBytes(charset);
        write(b, 0, b.length);
    }
}
