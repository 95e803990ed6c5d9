package BelriVel;

import java.io.File;

/** Finds script files on the local file system. */
public class LocalFileLocator implements FileLocator {

    public LocalFileLocator(Object owner) {
    }

    /**
     * True when the file exists, taken relative to the directory base unless base is empty.
     */
    @Override
    public boolean exists(String path, String base) {
        return (StringUtil.isEmpty(base) ? new File(path) : new File(base, path)).exists();
    }
}
