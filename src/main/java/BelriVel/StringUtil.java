package BelriVel;

/**
 * String helpers of the engine.
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }

    public static boolean matchesKey(String a, String b, boolean ignoreCase) {
        return a == null ? b == null : ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }

    public static boolean parseBoolean(String s, boolean defaultValue) {
        return s == null || s.trim().length() == 0 ? defaultValue : "true".equalsIgnoreCase(s.trim());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * The text trimmed and in lower case.
     */
    public static String normalize(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static boolean toBoolean(String s, boolean defaultValue) throws ValidationException {
        if (isBlank(s))
            return defaultValue;
        String v = s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("1"))
            return true;
        if (v.equals("false") || v.equals("no") || v.equals("0"))
            return false;
        throw new ValidationException("Invalid boolean value [" + s + "].");
    }

    public static String coalesce(String a, String b) {
        return a != null ? a : b;
    }

    /**
     * The text with the XML special characters escaped.
     */
    public static String escape(String s) {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The text after its prefix (up to the first colon), or the text when it has none.
     */
    public static String stripPrefix(String s) {
        int i = s == null ? -1 : s.indexOf(':');
        return i < 0 ? s : s.substring(i + 1);
    }

    public static String describe(Throwable t) {
        return t == null ? null : t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    /**
     * The text of a resource of the class path.
     */
    public static String readResourceText(String path, String encoding) throws Exception {
        java.io.InputStream in = StringUtil.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return new String(out.toByteArray(), encoding == null ? "UTF-8" : encoding);
        } finally {
            in.close();
        }
    }
}
