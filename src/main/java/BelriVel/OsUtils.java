package BelriVel;

import java.util.List;

/**
 * String helpers of the engine.
 */
public class OsUtils {

    public static boolean isEmpty(String s) {
        // Null and zero length both count as empty, but whitespace-only text does not.
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal, and null never equals a non-null value.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean sameText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static String coalesce(String a, String b) {
        // Only null falls through to b, so an empty a is kept.
        return a != null ? a : b;
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        // Unlike coalesce, an empty string is replaced here as well as null.
        return isEmpty(s) ? defaultValue : s;
    }

    public static String join(String separator, List<String> parts) {
        StringBuilder sb = new StringBuilder();
        // An empty list gives "", and a null element is appended as "null"; for example ", " over
        // [a, b, c] gives "a, b, c".
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * The pattern with {0}, {1}, ... replaced by the arguments.
     */
    public static String format(String pattern, Object... args) {
        return Messages.format(null, pattern, args);
    }

    public static String format(String pattern, boolean translate, Object[] args) {
        return format(pattern, args);
    }

    public static String formatMessage(String pattern, Object[] args) {
        return format(pattern, args);
    }

    public static String formatMessage(String pattern, boolean translate, Object[] args) {
        return format(pattern, args);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        // A null s gives false and a null prefix throws; a prefix longer than s gives false, and
        // an empty prefix gives true.
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Whether a from index i is b from index j, in any case. */
    public static boolean regionMatches(String a, int i, String b, int j) {
        // The remaining lengths must be equal, so this compares whole tails, not prefixes: "xABC"
        // from 1 against "abc" from 0 is true, but against "ab" it is false.
        return a.length() - i == b.length() - j && a.regionMatches(true, i, b, j, b.length() - j);
    }

    public static String errorMessage(Exception e) {
        return describe(e);
    }

    public static double toDouble(String s, double defaultValue) {
        if (s == null)
            return defaultValue;
        // Only null yields the default; blank or non-numeric text throws NumberFormatException
        // from Double.parseDouble.
        return Double.parseDouble(s.trim());
    }

    /**
     * The index of the name in the array, in any case; -1 when it is not there.
     */
    public static int indexOf(String[] names, String name) {
        // The first match wins when names repeat; a null element throws, and a null name never
        // matches.
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(name))
                return i;
        return -1;
    }

    /**
     * The message of the exception, or its class name when it has none.
     */
    public static String describe(Exception ex) {
        // Only a null message is replaced, so an empty message is returned as it is.
        return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
    }

    /**
     * True when the text matches the pattern in any case; * and ? are wildcards.
     */
    public static boolean matchesIgnoreCase(String text, String pattern) {
        if (text == null || pattern == null)
            return false;
        StringBuilder regex = new StringBuilder();
        // Each literal character is quoted on its own, so regex characters such as . or ( only
        // match themselves; for example "*.TXT" matches "report.txt".
        for (char c : pattern.toCharArray())
            regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        // matches() must cover the whole text, and DOTALL lets * and ? match line breaks too; the
        // pattern is compiled again on every call.
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(text).matches();
    }

    /**
     * The text trimmed and in lower case.
     */
    public static String normalize(String s) {
        // The lower case follows the JVM's default locale.
        return s == null ? null : s.trim().toLowerCase();
    }

    /**
     * The text as a string value: the text itself.
     */
    public static String transformString(String s) {
        return s;
    }

    public static String formatDecimal(java.math.BigDecimal value) {
        // A value of 1.500 gives "1.5" and 1E+3 gives "1000"; 100 stays "100", because
        // toPlainString writes out the exponent that stripTrailingZeros adds.
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    public static String getErrorMessage(Exception e) {
        return describe(e);
    }

    public static String getTypeName(Object o) {
        // The simple name is empty for anonymous classes; null gives the text "null".
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    public static boolean hasText(String s) {
        return !StringUtil.isBlank(s);
    }

    /** Whether the text holds a * or ? wildcard. */
    public static boolean containsWildcard(String s) {
        // Null gives false.
        return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
    }

    public static String[] split(String s, boolean trim, char delimiter) {
        return StringUtil.split(s, trim, delimiter);
    }

    public static String[] split(String s, String delimiter) {
        return StringUtil.split(s, false, delimiter);
    }

    public static String[] splitAll(String s, boolean trim, String delimiter) {
        return StringUtil.split(s, trim, delimiter);
    }

    public static String[] splitByString(String s, String delimiter) {
        return StringUtil.split(s, false, delimiter);
    }

    public static String[] splitOn(String s, String delimiter) {
        return StringUtil.split(s, false, delimiter);
    }

    public static String[] splitList(String s, String delimiter) {
        return StringUtil.split(s, false, delimiter);
    }

    public static int toInt(String s, int defaultValue) {
        return StringUtil.parseInt(s, defaultValue);
    }

    /** The boolean of the text (true/yes/1, false/no/0); the default when it is blank or not one. */
    public static boolean toBoolean(String s, boolean defaultValue) {
        try {
            // A ValidationException from StringUtil falls back to the default, like blank text
            // does.
            return StringUtil.toBoolean(s, defaultValue);
        } catch (ValidationException e) {
            return defaultValue;
        }
    }

    public static boolean parseBoolean(String s, boolean defaultValue) {
        return StringUtil.parseBoolean(s, defaultValue);
    }

    public static String valueOrDefault(String s, String defaultValue) {
        return defaultIfEmpty(s, defaultValue);
    }

    public static String escapeXml(String s) {
        return StringUtil.escape(s);
    }

    public static boolean stringEquals(String a, String b, boolean ignoreCase) {
        return StringUtil.matchesKey(a, b, ignoreCase);
    }

    public static void copyParameters(RecordSet from, RecordSet to, boolean overwrite) throws OperationException {
        StringUtil.copyValues(from, to, overwrite);
    }

    public static String encodeBase64(byte[] bytes) {
        // Uses the standard alphabet with padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** The name of the file of a path, without its directories. */
    public static String getFileName(String path) {
        return new java.io.File(path).getName();
    }

    /** Whether requests go through the platform's HTTP client: never in this build. */
    public static boolean usesPlatformHttpClient() {
        return StringUtil.isEnabled();
    }

    public static void configurePlatformHttpClient(ActionContext ctx, String[] options) {
        StringUtil.apply(ctx, options);
    }

    public static String[] split(String s, boolean trim, String delimiter) {
        return StringUtil.split(s, trim, delimiter);
    }

    public static boolean isBlank(String s) {
        return StringUtil.isBlank(s);
    }

    public static void copyArguments(RecordSet from, RecordSet to, boolean overwrite) throws OperationException {
        StringUtil.copyValues(from, to, overwrite);
    }

    public static void applySettings(RecordSet from, RecordSet to, boolean overwrite) throws OperationException {
        StringUtil.copyValues(from, to, overwrite);
    }

    public static String encode(byte[] bytes) {
        return encodeBase64(bytes);
    }

    public static byte[] decodeBase64(String s) {
        // The MIME decoder skips line breaks and characters outside the alphabet; null decodes to
        // an empty array.
        return java.util.Base64.getMimeDecoder().decode(s == null ? "" : s);
    }

    /** All the bytes of the stream, which is closed. */
    public static byte[] readAll(java.io.InputStream in) throws ServiceException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reading stops at the first read that returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // An IOException comes back as the engine's ServiceException.
            throw ExceptionFactory.create(e);
        }
    }

    public static boolean fileExists(String path) {
        return new java.io.File(path).exists();
    }

    public static String resolvePath(String path) {
        // A relative path resolves against the JVM's working directory, and ".." parts are kept.
        return new java.io.File(path).getAbsolutePath();
    }

    public static FileOp getFileOp(ActionContext ctx) {
        return new FileOp();
    }

    public static String getMessage(Exception e) {
        return describe(e);
    }

    public static boolean contains(String s, String part, boolean ignoreCase) {
        return StringUtil.containsIgnoreCase(s, part, ignoreCase);
    }

    public static boolean inList(String[] values, String s, boolean ignoreCase) {
        return StringUtil.contains(values, s, ignoreCase);
    }

    public static String getProperty(String name, String defaultValue) {
        // A JVM system property; the default is returned when it is not set.
        return System.getProperty(name, defaultValue);
    }

    public static boolean usePlatformHttpClient() {
        return usesPlatformHttpClient();
    }

    public static boolean isPlatformClientEnabled() {
        return usesPlatformHttpClient();
    }

    public static boolean isPlatformHttpClientEnabled() {
        return usesPlatformHttpClient();
    }

    public static void initPlatform(ActionContext ctx, String[] options) {
        configurePlatformHttpClient(ctx, options);
    }

    public static void applyPlatformClient(ActionContext ctx, String[] options) {
        configurePlatformHttpClient(ctx, options);
    }

    public static boolean usePlatformHttp() {
        return StringUtil.isEnabled();
    }

    public static void applyPlatformSettings(ActionContext ctx, String[] options) {
        StringUtil.apply(ctx, options);
    }

    public static boolean isPlatform() {
        return StringUtil.isEnabled();
    }

    public static void prepare(ActionContext ctx, String[] options) {
        StringUtil.apply(ctx, options);
    }

    public static boolean matches(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static String replace(String s, String a, String b) {
        return StringUtil.replace(s, a, b);
    }

    public static boolean isEqual(String a, String b) {
        // This is the case-sensitive counterpart of equalsIgnoreCase, and two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    /** The text escaped for a URL. */
    public static String escape(String s) {
        return StringUtil.urlEncode(s);
    }

    public static String normalizeName(String s) {
        return StringUtil.normalizeName(s);
    }

    /** The kind of an OData relationship: 0 to many (a collection), 1 to one. */
    public static int relationshipKind(String type) {
        // "Collection(Model.Order)" and "Model.Order*" give 0; "Model.Order" and null give 1.
        return type != null && (type.endsWith("*") || type.startsWith("Collection(")) ? 0 : 1;
    }

    public static void copyValues(RecordSet from, RecordSet to, boolean overwrite) throws OperationException {
        StringUtil.copyValues(from, to, overwrite);
    }
}
