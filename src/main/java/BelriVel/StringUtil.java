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
}
