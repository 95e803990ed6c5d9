package BelriVel;

import java.io.ByteArrayOutputStream;

/** The bytes of a request or of an operation's output. */
public class RequestBody extends ByteArrayOutputStream {
    public void clear() {
        reset();
    }
}
