package BelriVel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** A deflating (zlib) output stream whose flush can end each write on a byte boundary (sync flush). */
class DeflaterStream extends DeflaterOutputStream {
    private boolean syncFlush;

    DeflaterStream(OutputStream out) {
        super(out, new Deflater());
    }

    public void setSyncFlush(boolean syncFlush) {
        this.syncFlush = syncFlush;
    }

    public void setLevel(int level) {
        def.setLevel(level);
    }

    @Override
    public void flush() throws IOException {
        int n;
        while (syncFlush && (n = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0)
            out.write(buf, 0, n);
        out.flush();
    }
}
