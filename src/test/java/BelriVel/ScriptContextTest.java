/*
 * Tests the script parser at two levels: ScriptParser.parse on a whole script, and ScriptContext
 * fed text in chunks while Recorder logs its callbacks. Elements whose scheme is registered by
 * TagNames.registerSchemes become ElementNode children, while other markup, comments, processing
 * instructions and CDATA pass through as text. closeTo("/") ends parsing, and it fails while an
 * element is still open. Line numbers carry across parse calls and are shifted by lineOffset.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ScriptContextTest {

    /** Records the parser's callbacks. */
    static class Recorder implements ParseHandler {
        /**
         * Callbacks that record append one string each, in call order. The others ignore their
         * input, so the expected lists hold only namespace mappings, element starts and ends,
         * text, comments and processing instructions.
         */
        final List<String> events = new ArrayList<String>();

        public void startDocument(String encoding, String[] attributes) {
        }

        public void startPrefixMapping(String prefix, String ns) {
            events.add("ns " + prefix + "=" + ns);
        }

        public void endPrefixMapping(String prefix, String ns) {
        }

        public void startElement(String uri, String local, String qName, boolean info) {
            events.add("start " + qName + " " + uri);
        }

        public void endElement(String uri, String local, String qName, boolean info) {
            events.add("end " + qName);
        }

        public void appendCharacters(String text) {
            events.add("text " + text);
        }

        public void appendRaw(String text) {
        }

        public void ignorableWhitespace(String text) {
        }

        public void printComment(String c) {
            events.add("comment " + c);
        }

        public void printProcessingInstruction(String pi) {
            events.add("pi " + pi);
        }

        public void skippedEntity(String name) {
        }

        public void warning(int code, String message) {
        }
    }

    /**
     * JUnit makes a new test instance for each test by default, so every test starts with an empty
     * event list.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Registers the schemes on each new context before any text is parsed.
     */
    private ScriptContext parser() {
        ScriptContext sc = new ScriptContext(recorder, null);
        TagNames.registerSchemes(sc);
        return sc;
    }

    private static ElementNode child(ElementNode n, int i) {
        return (ElementNode) n.getChildren().elementAt(i);
    }

    private static Attribute attr(ElementNode n, int i) {
        return (Attribute) n.attributes.elementAt(i);
    }

    /**
     * The loose text becomes an rsb:print node holding a PrintCommand, and &amp; in an attribute
     * value is decoded. The body of api:info is kept as raw text rather than as child nodes.
     */
    @Test
    void scriptParserBuildsTreeWithPrintAndInfoText() throws Exception {
        ScriptParser sp = new ScriptParser(null);
        sp.parse("t", "", "<api:set attr=\"a\" value=\"x&amp;y\"/>text<api:info title=\"T\"><attr name=\"c\"/></api:info>",
                null, null);
        ElementNode root = sp.rootNode;
        assertEquals("rsb:script", root.getElementName());
        Vector children = root.getChildren();
        assertEquals(3, children.size());
        ElementNode set = child(root, 0);
        assertEquals("set", set.getKeyword());
        assertEquals("api", set.getScheme());
        assertEquals("x&y", attr(set, 1).getValue());
        ElementNode print = child(root, 1);
        assertEquals("rsb:print", print.getElementName());
        assertEquals("text", print.text.toString());
        assertTrue(print.command instanceof PrintCommand);
        ElementNode info = child(root, 2);
        assertEquals("info", info.getKeyword());
        assertEquals("<attr name=\"c\"/>", info.text.toString());
    }

    @Test
    void mismatchedEndTagFails() throws Exception {
        ScriptParser sp = new ScriptParser(null);
        ScriptException e = assertThrows(ScriptException.class,
                () -> sp.parse("t", "", "<api:set attr=\"a\">\n</api:call>", null, null));
        assertEquals("rsb:parse", e.getCode());

        ScriptContext sc = parser();
        sc.parse("<rsb:script>\n<api:set attr=\"a\">\n");
        ExceptionUtils ex = assertThrows(ExceptionUtils.class, () -> sc.parse("</api:call>"));
        assertTrue(ex.getMessage().contains("line 3"), ex.getMessage());
    }

    /**
     * Elements without a registered scheme still reach the recorder as text pieces, and the
     * comment keeps its dashes. root.text gathers the text and the CDATA content but not the
     * comment or the processing instruction, and api:set is the only child node.
     */
    @Test
    void keywordsBecomeNodesAndOtherMarkupIsText() throws Exception {
        ScriptContext sc = parser();
        sc.parse("<rsb:script><b>x</b><!--c--><?p q?><![CDATA[<d>]]><api:set attr=\"a\"/></rsb:script>");
        sc.closeTo("/");
        ElementNode root = sc.currentNode;
        assertEquals(1, root.getChildren().size());
        assertEquals("<b>x</b><d>", root.text.toString());
        assertEquals("[start rsb:script , text <b>, text x, text </b>, comment --c--, pi p q, text <d>, "
                + "start api:set , end api:set, end rsb:script]", recorder.events.toString());
    }

    /**
     * The xmlns declaration is reported as a prefix mapping and is not kept as an attribute, and
     * the rsb start then carries urn:r. The references decode to <AB'">, an attribute without a
     * prefix has an empty type, and spaces around = are allowed.
     */
    @Test
    void attributesAreDecodedAndNamespaceDeclarationsDropped() throws Exception {
        ScriptContext sc = parser();
        sc.parse("<rsb:script xmlns:rsb=\"urn:r\" other:x='&lt;&#65;&#x42;&apos;&quot;&gt;' a = \"1\"></rsb:script>");
        ElementNode root = sc.currentNode;
        assertEquals(2, root.attributes.size());
        assertEquals("other", attr(root, 0).getType());
        assertEquals("x", attr(root, 0).getName());
        assertEquals("<AB'\">", attr(root, 0).getValue());
        assertEquals("", attr(root, 1).getType());
        assertEquals("[ns rsb=urn:r, start rsb:script urn:r, end rsb:script]", recorder.events.toString());
    }

    /**
     * A repeated attribute name always fails. A bare & in a value fails only in strict mode and is
     * otherwise kept as written.
     */
    @Test
    void duplicateAttributeAndBareAmpersandFail() throws Exception {
        assertThrows(ParseException.class, () -> parser().parse("<rsb:script a=\"1\" a=\"2\">"));
        ScriptContext strict = parser();
        strict.setStrict(true);
        assertThrows(ParseException.class, () -> strict.parse("<rsb:script a=\"x & y\">"));
        ScriptContext loose = parser();
        loose.parse("<rsb:script a=\"x & y\">");
        assertEquals("x & y", attr(loose.currentNode, 0).getValue());
    }

    /**
     * A tag may be split across chunks, and text from adjacent chunks joins. With lineOffset set
     * to 1, node lines come out one lower than their place in the whole input: api:set on the
     * second line gets 1 and api:push on the third gets 2.
     */
    @Test
    void chunksMayCutTagsAndLinesCountFromTheOffset() throws Exception {
        ScriptContext sc = parser();
        sc.parse("<rsb:script>\n<api:se");
        sc.lineOffset = 1;
        sc.parse("t attr=\"a\"/>te");
        sc.parse("xt\n<api:push");
        sc.parse("/>\n</rsb:script>");
        sc.closeTo("/");
        ElementNode root = sc.currentNode;
        assertEquals(2, root.getChildren().size());
        assertEquals(1, child(root, 0).line);
        assertEquals(2, child(root, 1).line);
        assertEquals("\ntext\n\n", root.text.toString());
    }

    /**
     * The chunk leaves api:set open, so closing up to the root fails.
     */
    @Test
    void unclosedElementFailsAtEnd() throws Exception {
        ScriptContext sc = parser();
        sc.parse("<rsb:script><api:set attr=\"a\">");
        assertThrows(ExceptionUtils.class, () -> sc.closeTo("/"));
    }
}
