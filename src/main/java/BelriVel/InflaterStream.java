package BelriVel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/** An inflating (zlib) input stream. Streaming: input used up is no error, read gives 0; ignoring EOF: the stream's end reads as 0. */
class InflaterStream extends InflaterInputStream {
    private boolean streaming;
    private boolean ignoreEof;

    InflaterStream(InputStream in) {
        super(in);
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setIgnoreEof(boolean ignoreEof) {
        this.ignoreEof = ignoreEof;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int n = super.read(b, off, len);
            return n < 0 && ignoreEof ? 0 : n;
        } catch (EOFException e) {
            if (streaming)
                return 0;
            throw e;
        }
    }
}
