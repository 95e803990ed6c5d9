package BelriVel;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * The response an offline test plays back, as RequestValidator writes it: the status line, the headers, and the body
 * (part 1; part 0 is the head, with the echo of the recorded request).
 */
public class HttpResponse {
    private int status = 200;
    private String statusMessage = "OK";
    private final Hashtable headers = new Hashtable();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public void beginPart(int part) {
    }

    public void beginPartWithError(int part, String message) {
    }

    public void endPart(int part) {
    }

    public void writeStatusLine(String version, int code, String message) {
        status = code;
        statusMessage = message;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addCookie(String name, String value, String path, String domain, String expires, boolean secure) {
    }

    public void writeChunk(int part, int length, int flags, byte[] data) {
        if (part == 1)
            body.write(data, 0, length);
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** A recorded response header, by its name in any case. */
    public String getHeader(String name) {
        return (String) headers.get("HttpOfflineTestResponseHeaders:" + name.toLowerCase());
    }

    public byte[] getBody() {
        return body.toByteArray();
    }
}
