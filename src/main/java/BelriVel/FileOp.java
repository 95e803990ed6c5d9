package BelriVel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens files: "r" to read, "fw" to write anew, "fw+" to append. */
public class FileOp {

    public InputStream openRead(String path, String mode, boolean binary) throws IOException {
        return new FileInputStream(path);
    }

    public OutputStream openWrite(String path, String mode, boolean create) throws IOException {
        return new FileOutputStream(path, mode.endsWith("+"));
    }
}
