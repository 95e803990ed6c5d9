/*
 * Parses rsb script text that may arrive in several chunks. parse joins each chunk to the
 * unconsumed rest and passes text, comments, CDATA and processing instructions to the
 * ParseHandler. It turns tags whose names start with a registered scheme into ElementNode
 * elements, and other tags pass through as text. startTag and closeTo keep currentNode and a stack
 * of namespace-declaration frames in step. closeTo("/") is the end check that the root was closed
 * and nothing was left unfinished.
 */
package BelriVel;

import java.io.File;
import java.util.Stack;
import java.util.Vector;

/** The rsb script parser: reads XML-like script text in chunks, builds the ElementNode tree and reports to a ParseHandler. */
public class ScriptContext implements SchemeRegistry {
    /**
     * basePath is read only at the first parse, to set directory.
     */
    public String basePath, scriptName, connectionString, directory;
    /**
     * lineNumber and columnNumber mark the start of the construct being handled, since advance
     * runs only after it; error messages subtract lineOffset.
     */
    public int lineNumber = 1, columnNumber = 1, lineOffset, columnOffset;
    /**
     * The innermost open keyword element; after the root closes it stays on the root, so later
     * text still goes into the root's text.
     */
    public ElementNode currentNode;

    private final ParseHandler handler;
    private final Vector<String> schemes = new Vector<String>();
    /**
     * One frame per open keyword element, holding the xmlns declarations of its tag: pushed in
     * startTag, popped in closeTo.
     */
    private final Stack<Vector<Attribute>> namespaces = new Stack<Vector<Attribute>>();
    /**
     * Unconsumed input: between chunks it holds only a comment, CDATA section, processing
     * instruction or tag that the last chunk left incomplete.
     */
    private final StringBuilder pending = new StringBuilder();
    private boolean started;
    private boolean rootClosed;
    private boolean strict;

    public ScriptContext(ParseHandler handler, Operation owner) {
        this.handler = handler;
    }

    /**
     * Duplicates are ignored; isKeyword accepts a tag whose qualified name starts with one of
     * these strings and is longer than it.
     */
    public void addScheme(String prefix) {
        if (!schemes.contains(prefix)) {
            schemes.addElement(prefix);
        }
    }

    /** Debug mode does not change parsing. */
    public void setDebugMode(boolean debug) {
    }

    /** In strict mode an '&' in an attribute value that starts no known reference is an error; otherwise it is kept. */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * Parses the next chunk of the script. A construct left incomplete at the end of the chunk waits for the next one.
     */
    public void parse(String chunk) throws ParseException, ExceptionUtils {
        // The first chunk alone fixes directory and starts the document: a basePath
        // "/scripts/a.rsb" that is a file gives "/scripts", and a null basePath gives "".
        // isDirectory asks the file system.
        if (!started) {
            started = true;
            File base = new File(basePath == null ? "" : basePath);
            directory = base.isDirectory() ? base.getPath() : (base.getParent() == null ? "" : base.getParent());
            handler.startDocument(null, new String[0]);
        }
        // Leftover input comes first, so a construct split across chunks is rescanned whole.
        pending.append(chunk);
        String s = pending.toString();
        int pos = 0;
        // Each pass consumes a text run up to the next possible markup or one whole construct; a
        // -1 from markup stops the loop and leaves the rest pending.
        while (pos < s.length()) {
            int next = nextMarkup(s, pos);
            int end;
            if (next > pos) {
                appendText(s.substring(pos, next));
                end = next;
            } else {
                end = markup(s, pos);
                if (end < 0) {
                    break;
                }
            }
            // advance runs after the construct is handled, so errors raised inside it report the
            // line where it starts.
            advance(s, pos, end);
            pos = end;
        }
        pending.delete(0, pos);
    }

    /**
     * Closes the open keyword element named {@code name}, as its end tag does; "/" checks instead that the script
     * ended with its root element closed.
     */
    public void closeTo(String name) throws ExceptionUtils {
        // The checks run in this order: leftover input, a script with no keyword element, then an
        // unclosed root.
        if ("/".equals(name)) {
            if (pending.toString().trim().length() > 0) {
                throw new ExceptionUtils("rsb:parse", "line " + line() + ": the script ends inside a tag.");
            }
            if (currentNode == null) {
                throw new ExceptionUtils("rsb:parse", "The script has no root element.");
            }
            if (!rootClosed) {
                throw new ExceptionUtils("rsb:parse", "line " + line() + ": <" + currentNode.getElementName()
                        + "> from line " + currentNode.line + " is not closed.");
            }
            return;
        }
        if (currentNode == null || rootClosed) {
            throw new ExceptionUtils("rsb:parse", "line " + line() + ": </" + name + "> closes no open element.");
        }
        // The end tag must match the innermost open element exactly, case included; closing an
        // outer element first is an error.
        if (!currentNode.getElementName().equals(name)) {
            throw new ExceptionUtils("rsb:parse", "line " + line() + ": </" + name + "> does not match <"
                    + currentNode.getElementName() + "> from line " + currentNode.line + ".");
        }
        String prefix = currentNode.getScheme();
        String local = currentNode.getKeyword();
        // endElement comes before the pop, so the element's own xmlns declarations still resolve
        // its prefix; the end mappings mirror startTag's order.
        handler.endElement(namespaceOf(prefix), local, name, isInfo(local));
        for (Attribute decl : namespaces.pop()) {
            handler.endPrefixMapping(decl.getName(), decl.getValue());
        }
        if (currentNode.getParent() == null) {
            rootClosed = true;
        } else {
            currentNode = currentNode.getParent();
        }
    }

    private int line() {
        return lineNumber - lineOffset;
    }

    /**
     * Before the first keyword element, text goes only to the handler.
     */
    private void appendText(String text) {
        handler.appendCharacters(text);
        if (currentNode != null) {
            currentNode.text.append(text);
        }
    }

    private void advance(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (s.charAt(i) == '\n') {
                lineNumber++;
                columnNumber = 1;
            } else {
                columnNumber++;
            }
        }
    }

    /** Index of the next '<' at or after pos that may start markup, or the end of s. */
    private static int nextMarkup(String s, int pos) {
        // A '<' counts only before a name start, '/', '!' or '?', or as the last character.
        // Example: in "x < 3" it stays text.
        for (int i = s.indexOf('<', pos); i >= 0; i = s.indexOf('<', i + 1)) {
            if (i + 1 == s.length()) {
                return i;
            }
            char c = s.charAt(i + 1);
            if (isNameStart(c) || c == '/' || c == '!' || c == '?') {
                return i;
            }
        }
        return s.length();
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
    }

    /** 1 if s has the marker at pos, 0 if s ends before telling, -1 if not. */
    private static int hasMarker(String s, int pos, String marker) {
        // Example: with marker "<!--", the rest "<!-" gives 0 and the rest "<a" gives -1.
        if (s.startsWith(marker, pos)) {
            return 1;
        }
        return marker.startsWith(s.substring(pos)) ? 0 : -1;
    }

    /** Handles the markup at pos and returns where it ends, or -1 when it is not complete yet. */
    private int markup(String s, int pos) throws ParseException, ExceptionUtils {
        int comment = hasMarker(s, pos, "<!--");
        int cdata = hasMarker(s, pos, "<![CDATA[");
        // A rest such as "<" or "<!" could still become a comment or CDATA, so it waits.
        if (comment == 0 || cdata == 0) {
            return -1;
        }
        if (comment == 1) {
            // The search starts after "<!--", so "<!---->" is an empty comment while "<!-->" is
            // still open.
            int end = s.indexOf("-->", pos + 4);
            if (end < 0) {
                return -1;
            }
            handler.printComment("--" + s.substring(pos + 4, end) + "--");
            return end + 3;
        }
        if (cdata == 1) {
            int end = s.indexOf("]]>", pos + 9);
            if (end < 0) {
                return -1;
            }
            // CDATA content is passed as text with no decoding or markup scanning.
            appendText(s.substring(pos + 9, end));
            return end + 3;
        }
        if (s.startsWith("<?", pos)) {
            int end = s.indexOf("?>", pos + 2);
            if (end < 0) {
                return -1;
            }
            // The instruction is passed without its "<?" and "?>" delimiters.
            handler.printProcessingInstruction(s.substring(pos + 2, end));
            return end + 2;
        }
        int end = tagEnd(s, pos);
        if (end < 0) {
            return -1;
        }
        boolean endTag = s.startsWith("</", pos);
        int nameStart = pos + (endTag ? 2 : 1);
        int nameEnd = nameStart;
        while (nameEnd < end && isNameChar(s.charAt(nameEnd))) {
            nameEnd++;
        }
        String name = s.substring(nameStart, nameEnd);
        // Tags of no registered scheme, "<!" forms such as a DOCTYPE, and nameless tags are copied
        // through as text, brackets included.
        if (name.length() == 0 || s.charAt(pos + 1) == '!' || !isKeyword(name)) {
            appendText(s.substring(pos, end + 1));
        } else if (endTag) {
            // Only whitespace may follow the name: "</rsb:x >" is accepted, "</rsb:x y>" is
            // malformed.
            if (s.substring(nameEnd, end).trim().length() > 0) {
                throw new ParseException("rsb:parse", "line " + line() + ": malformed end tag </" + name + ">.",
                        currentNode);
            }
            closeTo(name);
        } else {
            // body is the text between the name and '>', and the length spans '<' through '>' for
            // the element's end column.
            startTag(name, s.substring(nameEnd, end), end + 1 - pos);
        }
        return end + 1;
    }

    /** Index of the '>' that ends the tag at pos, outside quoted attribute values; -1 if it is not in s yet. */
    private static int tagEnd(String s, int pos) {
        // A quote opens a value only right after '=', ignoring spaces, so in <rsb:set a="x>y"> the
        // first '>' is skipped.
        char quote = 0;
        char last = 0;
        for (int i = pos + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '>') {
                return i;
            } else if ((c == '"' || c == '\'') && last == '=') {
                quote = c;
            }
            if (!Character.isWhitespace(c)) {
                last = c;
            }
        }
        return -1;
    }

    private boolean isKeyword(String qName) {
        for (String scheme : schemes) {
            if (qName.startsWith(scheme) && qName.length() > scheme.length()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInfo(String local) {
        return "info".equalsIgnoreCase(local);
    }

    private String namespaceOf(String prefix) {
        // Frames are searched from the innermost out; the first declaration whose name equals the
        // prefix wins, else "". A default declaration has the empty name.
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            for (Attribute decl : namespaces.elementAt(i)) {
                if (decl.getName().equals(prefix)) {
                    return decl.getValue();
                }
            }
        }
        return "";
    }

    private void startTag(String qName, String body, int length) throws ParseException, ExceptionUtils {
        // Example: "<rsb:a/><rsb:b/>" fails at <rsb:b>, since a second root is not allowed.
        if (rootClosed) {
            throw new ParseException("rsb:parse", "line " + line() + ": <" + qName
                    + "> follows the end of the root element.", currentNode);
        }
        boolean empty = body.endsWith("/");
        if (empty) {
            body = body.substring(0, body.length() - 1);
        }
        Vector<Attribute> attrs = new Vector<Attribute>();
        Vector<Attribute> decls = new Vector<Attribute>();
        // Attributes are parsed before any handler call, so a malformed tag throws before
        // startElement.
        readAttributes(qName, body, attrs, decls);

        int colon = qName.indexOf(':');
        String prefix = qName.substring(0, colon);
        String local = qName.substring(colon + 1);
        for (Attribute decl : decls) {
            handler.startPrefixMapping(decl.getName(), decl.getValue());
        }
        // The frame is pushed before namespaceOf runs, so the element's prefix may be declared on
        // its own tag.
        namespaces.push(decls);
        handler.startElement(namespaceOf(prefix), local, qName, isInfo(local));

        ElementNode parent = currentNode;
        ElementNode node = new ElementNode(parent, namespaceOf(prefix), qName, prefix, local, attrs, decls,
                columnNumber, columnNumber + length, this, line());
        if (parent != null) {
            parent.addChild(node);
        }
        currentNode = node;
        // An empty element is closed at once through closeTo, which reports endElement and pops
        // the frame just pushed.
        if (empty) {
            closeTo(qName);
        }
    }

    private void readAttributes(String qName, String body, Vector<Attribute> attrs, Vector<Attribute> decls)
            throws ParseException {
        int i = 0;
        int n = body.length();
        // Each pass reads a name, '=' and a quoted value, with optional spaces around '='.
        // Example: a = "1" passes and a=1 throws; a="1"b="2" is read as two attributes.
        while (true) {
            while (i < n && Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            if (i == n) {
                return;
            }
            int start = i;
            while (i < n && isNameChar(body.charAt(i))) {
                i++;
            }
            String name = body.substring(start, i);
            while (i < n && Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            if (name.length() == 0 || i == n || body.charAt(i) != '=') {
                throw malformed(qName);
            }
            i++;
            while (i < n && Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            if (i == n || (body.charAt(i) != '"' && body.charAt(i) != '\'')) {
                throw malformed(qName);
            }
            int close = body.indexOf(body.charAt(i), i + 1);
            if (close < 0) {
                throw malformed(qName);
            }
            // The value ends at the next quote of the same kind, so the other quote may appear
            // inside it.
            String value = decode(body.substring(i + 1, close));
            i = close + 1;

            int colon = name.indexOf(':');
            String prefix = colon < 0 ? "" : name.substring(0, colon);
            String local = name.substring(colon + 1);
            if (name.equals("xmlns")) {
                decls.addElement(new Attribute("xmlns", "", value));
            } else if (prefix.equals("xmlns")) {
                decls.addElement(new Attribute("xmlns", local, value));
            } else {
                for (Attribute a : attrs) {
                    if (a.getQName().equals(name)) {
                        throw new ParseException("rsb:parse", "line " + line() + ": the attribute '" + name
                                + "' is repeated in <" + qName + ">.", currentNode);
                    }
                }
                attrs.addElement(new Attribute(prefix, local, value));
            }
        }
    }

    private ParseException malformed(String qName) {
        return new ParseException("rsb:parse", "line " + line() + ": malformed attributes in <" + qName + ">.",
                currentNode);
    }

    private String decode(String value) throws ParseException {
        int amp = value.indexOf('&');
        if (amp < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (amp >= 0) {
            sb.append(value, i, amp);
            // The reference name runs to the next ';' after the '&'. Example: "a&amp;b" gives
            // "a&b", and lenient "R&D" stays "R&D".
            int semi = value.indexOf(';', amp);
            String ch = semi < 0 ? null : entity(value.substring(amp + 1, semi));
            if (ch != null) {
                sb.append(ch);
                i = semi + 1;
            } else if (strict) {
                throw new ParseException("rsb:parse", "line " + line() + ": '&' starts no known reference in \""
                        + value + "\"; write &amp;.", currentNode);
            } else {
                sb.append('&');
                i = amp + 1;
            }
            amp = value.indexOf('&', i);
        }
        return sb.append(value, i, value.length()).toString();
    }

    private static String entity(String name) {
        if (name.equals("amp")) {
            return "&";
        } else if (name.equals("lt")) {
            return "<";
        } else if (name.equals("gt")) {
            return ">";
        } else if (name.equals("quot")) {
            return "\"";
        } else if (name.equals("apos")) {
            return "'";
        } else if (name.startsWith("#")) {
            try {
                // Example: "#65" and "#x41" both give "A". A bad number or code point, or "#"
                // alone, throws an IllegalArgumentException subclass and gives null.
                boolean hex = name.startsWith("#x") || name.startsWith("#X");
                int cp = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                return new String(Character.toChars(cp));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
