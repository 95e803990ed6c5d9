package BelriVel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/** Static helpers of the script engine: text, error codes, paths, script loading and HTTP values. */
public class ScriptUtils {
    /**
     * Read once when the class loads, so a later change to user.dir is not seen by expandTilde or
     * toRelativePath.
     */
    private static final String ROOT = System.getProperty("user.dir");
    /**
     * Keys are lower-case prefixes, because lookup lower-cases the prefix before the get.
     */
    private static final Hashtable<String, String> NAMESPACES = new Hashtable<String, String>();

    static {
        NAMESPACES.put("rsb", "http://www.rssbus.com/ns?RsbOps/v2/");
        // The prefixes api, arc and other map to the same namespace, so names under any of them
        // resolve alike.
        NAMESPACES.put("api", "http://apiscript.com/ns?v1");
        NAMESPACES.put("arc", "http://apiscript.com/ns?v1");
        NAMESPACES.put("other", "http://apiscript.com/ns?v1");
        NAMESPACES.put("xs", "http://www.w3.org/2001/XMLSchema");
        NAMESPACES.put("rss", "http://backend.userland.com/rss2");
        NAMESPACES.put("ews", "http://schemas.microsoft.com/exchange/services/2006/types");
    }

    /** A path mapped to the file system. */
    public static class MappedPath {
        public String path;

        public MappedPath(String path) {
            this.path = path;
        }
    }

    /**
     * Splits "name?a=b&c=d" into the operation name, which it returns, and its URL-decoded parameters, which it
     * adds to vars.
     */
    public static String parseText(String op, DataMap vars) throws OperationException {
        // Only the first '?' splits the text, so any later '?' stays in the parameters. For
        // example, "get?a=1&b" gives the name "get", with a = "1" and b = "".
        int q = op.indexOf('?');
        String name = (q < 0 ? op : op.substring(0, q)).trim();
        if (name.length() == 0) {
            throw new OperationException("rsb:call", "The operation name is missing in [" + op + "].");
        }
        if (q < 0) {
            return name;
        }
        // Empty pairs, as from "&&", are skipped rather than added as a parameter with an empty
        // name.
        for (String pair : op.substring(q + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Only the first '=' splits a pair, so "a=b=c" sets a to "b=c". URLDecoder turns '+'
            // into a space, and a bad %-escape throws IllegalArgumentException, which is reported
            // as rsb:call.
            try {
                vars.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new OperationException("rsb:call", "The parameter [" + pair + "] of [" + op + "] is not valid.", e);
            }
        }
        return name;
    }

    public static String parseText(CommandInterface c) {
        return c.getClass().getName();
    }

    public static String errorCode(String op) {
        return "rsb:" + op;
    }

    public static boolean isBlank(String s) {
        return StringUtil.isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    public static String toText(String s) {
        return s == null ? "" : s;
    }

    /**
     * True when the error code matches the pattern in any case; * and ? are wildcards, and a null code is "".
     */
    public static boolean codeMatches(String code, String pattern) {
        return OsUtils.matchesIgnoreCase(code == null ? "" : code, pattern);
    }

    public static String stackTraceOf(Throwable t) {
        return ExceptionUtils.toStackTrace(t);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtil.equalsIgnoreCase(a, b);
    }

    /**
     * The trimmed, non-empty parts of s; a null separator splits at commas and white space.
     */
    public static Vector splitList(String s, String sep) {
        Vector<String> parts = new Vector<String>();
        if (s == null) {
            return parts;
        }
        // Pattern.quote makes a separator such as "|" or "." split literally instead of as a
        // regular expression. Without a separator, " a, b ,,c" gives [a, b, c], and the empty
        // leading part is dropped by the length test.
        for (String part : s.split(sep == null ? "[,\\s]+" : Pattern.quote(sep))) {
            if (part.trim().length() > 0) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /**
     * Replaces each ${name} with the value of the attribute of m, or "" when it has none.
     */
    public static String expandVariables(String s, DataMap m) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        // The search resumes after each closing '}', so an inserted value is never scanned again.
        // An unclosed "${" ends the loop and the rest is copied as it stands. For example,
        // "x${n}y" with n = 1 gives "x1y".
        for (int start = s.indexOf("${"); start >= 0; start = s.indexOf("${", pos)) {
            int end = s.indexOf('}', start);
            if (end < 0) {
                break;
            }
            // The name between the braces is used as written, with no trimming.
            String value = m.getValue(s.substring(start + 2, end));
            out.append(s, pos, start).append(value == null ? "" : value);
            pos = end + 1;
        }
        return out.append(s.substring(pos)).toString();
    }

    /**
     * True when the name matches the pattern in any case; * and ? are wildcards.
     */
    public static boolean matches(String name, String pattern) {
        return OsUtils.matchesIgnoreCase(name, pattern);
    }

    /**
     * Replaces everything up to the first "~" with the application root, the working directory.
     */
    public static String expandTilde(ScriptExecutionContext c, String p) {
        // Anything before the '~' is dropped. For example, "~/scripts/a.rsb" becomes the working
        // directory joined with "/scripts/a.rsb".
        int i = p.indexOf('~');
        return i < 0 ? p : new File(ROOT, p.substring(i + 1)).getPath();
    }

    public static String resolveHomePath(ScriptExecutionContext c, String p) {
        return expandTilde(c, p);
    }

    /**
     * The path p taken relative to the directory base, unless p is absolute or base is null.
     */
    public static String resolveRelative(ScriptExecutionContext c, String base, String p) {
        if (base == null || new File(p).isAbsolute()) {
            return p;
        }
        return new File(base, p).getPath();
    }

    public static String resolvePath(ScriptExecutionContext c, String base, String p) {
        return resolveRelative(c, base, p);
    }

    public static MappedPath mapPath(ScriptExecutionContext c, String p) {
        return new MappedPath(new File(p).getAbsolutePath());
    }

    public static String getParentDirectory(String p) {
        return new File(p).getParent();
    }

    /**
     * The path with "." and ".." resolved and "/" as the separator.
     */
    public static String normalizePath(String p) {
        // Backslashes become '/' both before and after normalizing, so the result uses '/' on
        // every platform. For example, "a\\.\\b\\..\\c" gives "a/c". A leading ".." that cannot be
        // resolved is kept.
        return new File(p.replace('\\', '/')).toPath().normalize().toString().replace('\\', '/');
    }

    /**
     * The path without the application root in front, or the path itself when it is not under the root.
     */
    public static String toRelativePath(String p) {
        // This is a case-sensitive text prefix test, and the result keeps the separator after the
        // root. For example, a root of "/app" turns "/app/x" into "/x".
        return p.startsWith(ROOT) ? p.substring(ROOT.length()) : p;
    }

    /** Precompiled scripts are not kept: always null. */
    public static Operation loadPrecompiled(ScriptExecutionContext c, String p, String d) throws EngineException {
        return null;
    }

    /** Parsed scripts are not cached: always null. */
    public static Operation loadCached(ScriptExecutionContext c, String p, String d, String k) throws EngineException {
        return null;
    }

    public static String loadDatabaseScript(ScriptExecutionContext c, String p) throws ScriptException {
        throw new ScriptException("rsb:parse", "Scripts stored in a database are not supported: [" + p + "].");
    }

    /**
     * The text of the class-path file p.
     */
    public static String readJarResource(String p) throws ScriptException {
        try {
            // A leading '/' is added when missing, so "a.rsb" and "/a.rsb" name the same file.
            return scriptText(p, StringUtil.readResourceText(p.startsWith("/") ? p : "/" + p, "UTF-8"));
        } catch (ScriptException e) {
            throw e;
        } catch (Exception e) {
            throw new ScriptException("rsb:parse", "The script [" + p + "] cannot be read: " + e.getMessage(), e);
        }
    }

    /**
     * The text of the bundled script p, the class-path file /resources/p.
     */
    public static String readResource(String p) throws ScriptException {
        try {
            return scriptText(p, ResourceLoader.getInstance().readResource(p));
        } catch (ScriptException e) {
            throw e;
        } catch (Exception e) {
            throw new ScriptException("rsb:parse", "The script [" + p + "] cannot be read: " + e.getMessage(), e);
        }
    }

    private static String scriptText(String p, String text) throws ScriptException {
        if (text == null) {
            throw new ScriptException("rsb:parse", "The script [" + p + "] does not exist.");
        }
        return text;
    }

    /**
     * The protocol names of a list separated by commas, semicolons or white space.
     */
    public static String[] parseProtocols(String s) {
        // Semicolons become commas so that the default split of splitList handles all three
        // separators. For example, "http; https ftp" gives [http, https, ftp].
        Vector parts = splitList(s.replace(';', ','), null);
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * The HTTP method of the request, lower-case: the input's data:httpmethod, or "get".
     */
    public static String getMethod(DataMap in) {
        String method = in.getValue("data:httpmethod");
        return method == null ? "get" : method.toLowerCase();
    }

    public static String getBaseUrl() {
        return RsbEngine.serviceUrl;
    }

    /**
     * The namespace of the prefix of a name such as "rss:title", or null when the prefix is not a known one.
     */
    public static Object lookup(String name) {
        int colon = name.indexOf(':');
        // The prefix is lower-cased, so "RSS:title" resolves like "rss:title". A name without ':'
        // and an unknown prefix both give null.
        return colon < 0 ? null : NAMESPACES.get(name.substring(0, colon).toLowerCase());
    }

    /**
     * The attributes of the item as an application/x-www-form-urlencoded text, one pair per value.
     */
    public static String encode(DataMap d) {
        StringBuilder out = new StringBuilder();
        try {
            // Each value of an attribute becomes its own pair, so two values of a give "a=1&a=2".
            // URLEncoder writes a space as '+'.
            for (Object name : d.getValues("*", false)) {
                for (Object value : d.getValues((String) name, false)) {
                    if (out.length() > 0) {
                        out.append('&');
                    }
                    out.append(URLEncoder.encode((String) name, "UTF-8")).append('=')
                            .append(URLEncoder.encode((String) value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // The platform always supports UTF-8, so this branch only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /**
     * The key of a URL in the connection configurations: without its query, lower-case.
     */
    public static String toKey(String u) {
        int q = u.indexOf('?');
        return (q < 0 ? u : u.substring(0, q)).toLowerCase();
    }

    /**
     * Runs the script or template, rethrowing an EngineException as it is and wrapping other errors with
     * their code.
     */
    public static void run(Operation op, ScriptExecutionContext c) throws EngineException {
        try {
            op.visit(c);
        } catch (EngineException e) {
            // An EngineException is rethrown unchanged so that it is not wrapped twice. A
            // ProviderException keeps its code, and other exceptions are not caught here.
            throw e;
        } catch (ProviderException e) {
            throw new EngineException(e.getCode(), e.getMessage(), e);
        }
    }

    public static void parse(ScriptParser p, String name, String path, String text, String pre, String post)
            throws EngineException {
        try {
            p.parse(name, path, text, pre, post);
        } catch (EngineException e) {
            // As in run, this keeps the code of a ScriptException and never wraps an
            // EngineException again.
            throw e;
        } catch (ScriptException e) {
            throw new EngineException(e.getCode(), e.getMessage(), e);
        }
    }

    public static void parseFile(ScriptParser p) throws EngineException {
        try {
            p.parseFile();
        } catch (EngineException e) {
            throw e;
        } catch (ScriptException e) {
            throw new EngineException(e.getCode(), e.getMessage(), e);
        }
    }

    /** The prefix and local name of a name such as rss:title; null for a name that is none. */
    public static QualifiedName parseName(String name) {
        NameToken t = ItemUtil.parseName(name, false);
        return t == null ? null : new QualifiedName(t.prefix, t.name);
    }

    /** Whether the flags of a context hold the named output option: the contexts of the driver hold none. */
    public static boolean hasOption(String option, int flags) {
        return false;
    }

    public static String escapeXml(String s) {
        return OsUtils.escapeXml(s);
    }

    public static Enumeration enumerate(HashMap map) {
        return ItemUtil.keys(map);
    }

    /** The xmlns attributes of the namespaces of the item that decls does not hold yet, each then added to decls. */
    public static String toXmlAttributes(DataMap item, Hashtable decls, boolean strict) {
        StringBuilder out = new StringBuilder();
        HashMap namespaces = item.getEntries();
        // A prefix already in decls is skipped whatever its URI, so across calls that share decls
        // each prefix is declared only once.
        for (Object prefix : namespaces.keySet()) {
            if (decls.get(prefix) == null) {
                NamespaceHelper helper = new NamespaceHelper();
                helper.addNamespace((String) prefix, (String) namespaces.get(prefix));
                decls.put(prefix, helper.declaration);
                out.append(" ").append(helper.declaration);
            }
        }
        return out.toString();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // The mask "b & 0xff" makes a negative byte print as two digits. For example, (byte) -1
        // gives "ff", not "ffffffff".
        for (byte b : bytes)
            out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
