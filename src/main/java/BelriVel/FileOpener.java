package BelriVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Opens the files a script includes. */
public class FileOpener {

    public FileOpener(ScriptExecutionContext c) {
    }

    /**
     * Opens the file for reading; mode must be a read mode ("r").
     */
    public InputStream open(String path, String mode, boolean binary) throws Exception {
        // Any mode starting with "r" passes, such as "rb". Binary is not looked at.
        if (!mode.startsWith("r")) {
            throw new IOException("The file '" + path + "' cannot be opened in mode '" + mode + "'.");
        }
        return new FileInputStream(path);
    }
}
