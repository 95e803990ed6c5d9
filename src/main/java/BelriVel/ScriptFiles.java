package BelriVel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Static helpers that locate and read script files. */
public class ScriptFiles {

    /**
     * The absolute path of a script, with "~" standing for the application root.
     */
    public static String resolvePath(ScriptExecutionContext c, String s) {
        // The tilde is expanded before the path is mapped, so the mapping sees the full path under
        // the application root.
        return ScriptUtils.mapPath(c, ScriptUtils.expandTilde(c, s)).path;
    }

    public static String getFileName(String p) {
        return new File(p).getName();
    }

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    /**
     * The text of the file at path in the given encoding.
     */
    public static String readText(ActionContext c, String path, String enc) throws ScriptException {
        File file = new File(path);
        // A directory or a missing path both fail this check and are reported as not existing.
        if (!file.isFile()) {
            throw new ScriptException("rsb:parse", "The file '" + path + "' does not exist.");
        }
        try {
            // An unknown encoding name raises UnsupportedEncodingException, an IOException, so it
            // is reported as unreadable.
            return new String(Files.readAllBytes(file.toPath()), enc);
        } catch (IOException e) {
            throw new ScriptException("rsb:parse", "The file '" + path + "' cannot be read: " + e.getMessage(), e);
        }
    }
}
