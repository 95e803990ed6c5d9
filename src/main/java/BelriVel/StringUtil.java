/*
 * Gathers static string helpers: null-tolerant tests, parsing with defaults, splitting, escaping,
 * encoding between bytes and text, and copying values between record sets. Many methods are thin
 * aliases that forward to one core method here or to OsUtils. A change to a core method such as
 * split, parseInt, describe or containsIgnoreCase therefore reaches every alias. No state is kept,
 * and every method is static, so the order of calls does not matter.
 */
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
        // Two nulls match, and a null a never matches a non-null b; a null b with a non-null a
        // gives false through equals or equalsIgnoreCase. For example ("Id", "ID") matches when
        // ignoreCase is true and not when it is false.
        return a == null ? b == null : ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }

    public static boolean parseBoolean(String s, boolean defaultValue) {
        // Blank or null text yields the default; otherwise only "true" in any case after trimming
        // is true, so "yes" or "1" give false rather than the default.
        return s == null || s.trim().length() == 0 ? defaultValue : "true".equalsIgnoreCase(s.trim());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // Whitespace-only text is blank but not empty: " " fails isEmpty yet passes isBlank.
        return s == null || s.trim().length() == 0;
    }

    /**
     * The text trimmed and in lower case.
     */
    public static String normalize(String s) {
        // Lower-casing uses the default locale.
        return s == null ? null : s.trim().toLowerCase();
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            // A null text returns the default at once. Surrounding spaces are trimmed, so " 42 "
            // gives 42, while "4.2" or "" throw NumberFormatException inside and end as the
            // default.
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Unlike parseBoolean, this accepts yes/no and 1/0 as well and rejects any other word with a
     * ValidationException instead of falling back; only blank input takes the default.
     */
    public static boolean toBoolean(String s, boolean defaultValue) throws ValidationException {
        if (isBlank(s))
            return defaultValue;
        String v = s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("1"))
            return true;
        if (v.equals("false") || v.equals("no") || v.equals("0"))
            return false;
        // The message quotes the original, untrimmed text.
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
        // The ampersand is replaced first; replacing it later would turn the & of an inserted &lt;
        // into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The text after its prefix (up to the first colon), or the text when it has none.
     */
    public static String stripPrefix(String s) {
        int i = s == null ? -1 : s.indexOf(':');
        // With s null, i is -1 and null is returned. "ns:item" gives "item", and "a:b:c" gives
        // "b:c" because only the first colon counts; a text ending in a colon gives an empty
        // string.
        return i < 0 ? s : s.substring(i + 1);
    }

    public static String escapeXml(String s) {
        return OsUtils.escapeXml(s);
    }

    public static String getErrorText(Exception e) {
        return describe(e);
    }

    public static String describe(Throwable t) {
        // Falls back to the class name when the throwable has no message, so the result is null
        // only for a null throwable.
        return t == null ? null : t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    /**
     * The text of a resource of the class path.
     */
    public static String readResourceText(String path, String encoding) throws Exception {
        java.io.InputStream in = StringUtil.class.getResourceAsStream(path);
        // A resource that is not found yields null rather than an exception.
        if (in == null)
            return null;
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns 0 or -1. All bytes are gathered before decoding, so a
            // multibyte character split across two reads still decodes correctly.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            // The encoding defaults to UTF-8; an unknown encoding name raises
            // UnsupportedEncodingException.
            return new String(out.toByteArray(), encoding == null ? "UTF-8" : encoding);
        } finally {
            // The stream is closed even when reading or decoding throws.
            in.close();
        }
    }

    public static int toInt(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    /** The number of the text; 0 when it is blank or not a number. */
    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static String valueOrDefault(String s, String defaultValue) {
        return OsUtils.defaultIfEmpty(s, defaultValue);
    }

    public static String orDefault(String s, String defaultValue) {
        return OsUtils.defaultIfEmpty(s, defaultValue);
    }

    /**
     * The parts of the text between the occurrences of the whole delimiter (taken literally), trimmed when trim is
     * true; none for an empty text.
     */
    public static String[] split(String s, boolean trim, String delimiter) {
        // Null or empty text gives an empty array, not an array holding one empty part.
        if (isEmpty(s))
            return new String[0];
        java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
        int start = 0;
        // Each delimiter found ends a part, and the search resumes after the whole delimiter. For
        // example "a,,b" with "," gives "a", "", "b", and "a," gives "a" and "".
        for (int i; (i = s.indexOf(delimiter, start)) >= 0; start = i + delimiter.length())
            parts.add(s.substring(start, i));
        // The text after the last delimiter is always added, so n delimiters give n+1 parts.
        parts.add(s.substring(start));
        String[] result = parts.toArray(new String[parts.size()]);
        // Trimming comes after splitting, so " a , b " with "," gives "a" and "b".
        if (trim)
            for (int i = 0; i < result.length; i++)
                result[i] = result[i].trim();
        return result;
    }

    public static String[] split(String s, boolean trim, char delimiter) {
        return split(s, trim, String.valueOf(delimiter));
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && s.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        // The null check comes first because the three-argument overload calls regionMatches on s
        // directly and would throw on null.
        return s != null && startsWithIgnoreCase(s, prefix, true);
    }

    public static boolean matchesPrefix(String s, String prefix) {
        return startsWithIgnoreCase(s, prefix);
    }

    public static String[] tokenize(String s, String delimiter) {
        return split(s, false, delimiter);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /**
     * Each value is compared through matchesKey, so a null entry matches only a null s; the array
     * itself must not be null.
     */
    public static boolean contains(String[] values, String s, boolean ignoreCase) {
        for (String v : values)
            if (matchesKey(v, s, ignoreCase))
                return true;
        return false;
    }

    public static boolean containsIgnoreCase(String s, String part, boolean ignoreCase) {
        if (s == null || part == null)
            return false;
        // With ignoreCase, both sides are lower-cased before the search, so "SELECT x" contains
        // "select".
        return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
    }

    public static int indexOf(String[] names, String name) {
        return OsUtils.indexOf(names, name);
    }

    /** The text with every occurrence of a replaced by b, literally. */
    public static String replace(String s, String a, String b) {
        // Only s may be null; a null a or b makes String.replace throw.
        return s == null ? null : s.replace(a, b);
    }

    /** The pattern with {0}, {1}, ... replaced by the arguments. */
    public static String format(String pattern, String... args) {
        return OsUtils.format(pattern, args);
    }

    /** Copies the fields of one record to another; a field the target has a value of is kept unless overwrite. */
    public static void copyValues(RecordSet from, RecordSet to, boolean overwrite) throws OperationException {
        try {
            for (String name : from.getNames())
                if (overwrite || to.countOf(name) == 0 || isEmpty(to.getValues(name)[0]))
                    to.setValues(name, new java.util.Vector(java.util.Arrays.asList(from.getValues(name))));
        } catch (ScriptException e) {
            // The ScriptException's code and message are carried over, and the exception itself is
            // kept as the cause.
            throw new OperationException(e.getCode(), e.getMessage(), e);
        }
    }

    /** Tells a reader where a SOAP fault's string and code are. */
    public static void setFaultPaths(RecordSet rs, String[] stringPaths, String[] codePaths) throws OperationException {
        try {
            // If storing the second field throws, the first has already been set.
            rs.setValues("faultstringpath", new java.util.Vector(java.util.Arrays.asList(stringPaths)));
            rs.setValues("faultcodepath", new java.util.Vector(java.util.Arrays.asList(codePaths)));
        } catch (ScriptException e) {
            throw new OperationException(e.getCode(), e.getMessage(), e);
        }
    }

    /** Whether requests go through the platform's HTTP client: never in this build. */
    public static boolean isEnabled() {
        return false;
    }

    public static void apply(ActionContext ctx, String[] options) {
    }

    /**
     * This method and the other boolean platform queries of this class forward to isEnabled, so
     * they always give its answer.
     */
    public static boolean usePlatformHttp() {
        return isEnabled();
    }

    public static boolean usesPlatformHttp() {
        return isEnabled();
    }

    public static boolean isPlatformClientRequired() {
        return isEnabled();
    }

    public static void prepareContext(ActionContext ctx, String[] options) {
        // This method and the other ActionContext setup methods forward to apply with their
        // arguments unchanged.
        apply(ctx, options);
    }

    public static void initPlatformClient(ActionContext ctx, String[] options) {
        apply(ctx, options);
    }

    public static void configurePlatform(ActionContext ctx, String[] options) {
        apply(ctx, options);
    }

    public static void sort(String[] values, java.util.Comparator<String> comparator) {
        java.util.Arrays.sort(values, comparator);
    }

    public static boolean contains(String s, String part, boolean ignoreCase) {
        return containsIgnoreCase(s, part, ignoreCase);
    }

    public static String defaultString(String s, String defaultValue) {
        return OsUtils.defaultIfEmpty(s, defaultValue);
    }

    public static String toIntString(int i) {
        return String.valueOf(i);
    }

    public static String trimEnds(String s) {
        return s == null ? null : s.trim();
    }

    public static String getMessage(Exception e) {
        return describe(e);
    }

    public static void mergeValues(RecordSet from, RecordSet to, boolean overwrite) throws OperationException {
        copyValues(from, to, overwrite);
    }

    public static boolean usesPlatform() {
        return isEnabled();
    }

    public static boolean usePlatformClient() {
        return isEnabled();
    }

    public static boolean usePlatformHttpClient() {
        return isEnabled();
    }

    public static boolean isPlatformHttpClient() {
        return isEnabled();
    }

    public static boolean isPlatformHttpRequired() {
        return isEnabled();
    }

    public static void applyPlatform(ActionContext ctx, String[] options) {
        apply(ctx, options);
    }

    public static void applyPlatformSettings(ActionContext ctx, String[] options) {
        apply(ctx, options);
    }

    public static void loadPlatformLibraries(ActionContext ctx, String[] options) {
        apply(ctx, options);
    }

    public static String[] split(String s, String delimiter) {
        return split(s, false, delimiter);
    }

    public static String[] splitTrimmed(String s, boolean trim, String delimiter) {
        return split(s, trim, delimiter);
    }

    public static String replaceText(String s, String a, String b) {
        return replace(s, a, b);
    }

    public static String replaceAll(String s, String regex, String replacement) {
        // Unlike replace, regex is read as a regular expression and replacement may use $ group
        // references; a null s throws.
        return s.replaceAll(regex, replacement);
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return OsUtils.defaultIfEmpty(s, defaultValue);
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static String formatInt(int i) {
        return String.valueOf(i);
    }

    public static String intToString(int i) {
        return formatInt(i);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix, boolean ignoreCase) {
        // Compares only the first prefix.length() characters. A prefix longer than s gives false
        // rather than an exception, but a null s or prefix throws.
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** Whether one of the values equals the text, in any case. */
    public static boolean matchesAny(String[] values, String s) {
        return contains(values, s, true);
    }

    public static boolean containsIgnoreCase(java.util.List values, String s, boolean ignoreCase) {
        // The list is copied into a String array, so an element that is not a String makes toArray
        // throw ArrayStoreException.
        return contains((String[]) values.toArray(new String[0]), s, ignoreCase);
    }

    public static String normalizeName(String s) {
        return normalize(s);
    }

    public static String join(java.util.List parts, String separator) {
        return OsUtils.join(separator, parts);
    }

    public static String getDirectory(String path) {
        // Relative paths are made absolute first, so "a.txt" gives the working directory; a root
        // path gives null.
        return new java.io.File(path).getAbsoluteFile().getParent();
    }

    /** The file's path, taken from the directory when it is relative. */
    public static String resolvePath(String directory, String file) {
        // ("/data", "x.csv") gives /data/x.csv, while an absolute file is returned unchanged.
        return new java.io.File(file).isAbsolute() ? file : new java.io.File(directory, file).getPath();
    }

    public static String encodeUrl(String s) {
        try {
            // URLEncoder writes spaces as +, unlike urlEncode, which rewrites them as %20.
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch exists only to satisfy the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return containsIgnoreCase(s, part, true);
    }

    public static boolean matches(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean getBoolean(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static String booleanToString(boolean b) {
        return b ? "true" : "false";
    }

    public static boolean listContains(java.util.List<String> list, String s) {
        // Comparison ignores case, so "Name" is found in a list holding "NAME"; a null item
        // throws.
        for (String item : list)
            if (item.equalsIgnoreCase(s))
                return true;
        return false;
    }

    public static String[] split(String s, char delimiter) {
        return split(s, false, delimiter);
    }

    public static String[] splitOnChar(String s, char delimiter) {
        return split(s, false, delimiter);
    }

    /** The name with its first letter in lower case: an OData entity set's name. */
    public static String toCamelCase(String s) {
        // "Customers" becomes "customers". Only the first character changes, so "URLs" gives
        // "uRLs".
        return isEmpty(s) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** The text encoded for a URL's path or query, spaces as %20. */
    public static String urlEncode(String s) {
        try {
            // Replacing + is safe because a literal + in the input is already encoded as %2B, so
            // "a b+c" becomes a%20b%2Bc.
            return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encodeWithCharset(String s, String charset) {
        // Charset.forName throws for an unknown or illegal name, and an unmappable character
        // becomes the charset's replacement bytes.
        return s.getBytes(java.nio.charset.Charset.forName(charset));
    }

    public static String bytesToString(byte[] b) {
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String decodeBytes(byte[] b, String charset) {
        // A null array decodes to an empty string rather than null.
        return b == null ? "" : new String(b, java.nio.charset.Charset.forName(charset));
    }

    /** Bytes as text of one character a byte (ISO-8859-1), as test files hold encoded data. */
    public static String bytesToText(byte[] b) {
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static byte[] encodeText(String s) {
        // The inverse of bytesToText: each character up to U+00FF becomes one byte, so the pair
        // round-trips any byte array; characters above that become ?.
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static String decodeText(String s) {
        // Reads the UTF-8 bytes of s back one byte per character, so "é" becomes two characters,
        // and encodeText of the result gives those UTF-8 bytes.
        return bytesToText(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

}
