/*
 * Tests the named formatters in DynamicString.FORMATTERS by calling them directly, then
 * DynamicString templates that read item attributes and pipe them through those formatters.
 * context() builds the msg item and the current record that the template tests read. Bad formatter
 * input and unknown formatter names are both expected to report rsb:formatter, while currency with
 * no value raises ServiceException.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class FormattersTest {

    /**
     * values is the piped-in input and args holds the formatter's own arguments, as with
     * currency(2), where 2 arrives in args.
     */
    private static String format(String name, String[] values, String... args) throws EngineException {
        return DynamicString.FORMATTERS.get(name).evaluate(values, args);
    }

    /**
     * Varargs, so values() gives the empty array used for the no-input cases.
     */
    private static String[] values(String... values) {
        return values;
    }

    @Test
    public void asinGivesTheArcSine() throws Exception {
        // asin(1) must print as Math.PI / 2, and non-numeric input must fail with rsb:formatter.
        assertEquals(String.valueOf(Math.PI / 2), format("asin", values("1")));
        assertEquals("rsb:formatter", assertThrows(EngineException.class, () -> format("asin", values("x"))).getCode());
    }

    @Test
    public void atn2TakesNegativeArguments() throws Exception {
        // atn2 with input -1 and argument -1 must equal Math.atan2(-1, -1), and must equal atan2
        // given both numbers as input values.
        assertEquals(String.valueOf(Math.atan2(-1, -1)), format("atn2", values("-1"), "-1"));
        assertEquals(format("atn2", values("-1"), "-1"), format("atan2", values("-1", "-1")));
    }

    @Test
    public void charcodeGivesTheCodeOfTheFirstCharacterAndZeroForEmpty() throws Exception {
        // Only the first character counts, so AB gives 65, and empty input gives 0 instead of an
        // error.
        assertEquals("65", format("charcode", values("AB")));
        assertEquals("0", format("charcode", values("")));
    }

    @Test
    public void currencyFormatsWithTheDecimalsAsked() throws Exception {
        // Two decimals by default, three when 3 is passed.
        assertEquals("$1,234.50", format("currency", values("1234.5")));
        assertEquals("$1,234.500", format("currency", values("1234.5"), "3"));
        assertThrows(ServiceException.class, () -> format("currency", values()));
    }

    @Test
    public void medianAndMinOfValues() throws Exception {
        // With an even count the two middle values are averaged: sorted 1, 3, 5, 10 gives (3 + 5)
        // / 2 = 4. With an odd count the middle value is taken: 1, 3, 5 gives 3. No values give 0.
        assertEquals("4", format("median", values("10", "1", "5", "3")));
        assertEquals("3", format("median", values("5", "1", "3")));
        assertEquals("0", format("median", values()));
        assertEquals("-2.5", format("min", values("3", "-2.5", "7")));
    }

    @Test
    public void tostringAndEscape() throws Exception {
        assertEquals("abc", format("tostring", values("abc")));
        assertEquals("&lt;a &amp; b&gt;", format("escape", values("<a & b>")));
    }

    /**
     * Last constructor argument is 0 here. msg gets a subject padded with spaces and three size
     * values 10, 2 and 4 added in that order, and the pushed record lets unqualified names such as
     * Subject resolve.
     */
    private static ScriptExecutionContext context() throws Exception {
        ScriptExecutionContext ctx = new ScriptExecutionContext(null, null, null, null, null, 0);
        DataMap msg = new DataMap("msg");
        msg.putValue("subject", "  Hello ");
        msg.add("size", "10");
        msg.add("size", "2");
        msg.add("size", "4");
        ctx.items.put("msg", msg);
        DataMap row = new DataMap();
        row.putValue("Subject", "Row <1>");
        ctx.pushRecord(row);
        return ctx;
    }

    @Test
    public void dynamicStringReadsItemAttributesAndTheCurrentItem() throws Exception {
        ScriptExecutionContext ctx = context();
        // msg.size gives the first value (10) and msg.size#2 the second (2), the padding of
        // subject is kept, and an unknown name gives an empty string.
        DynamicString s = new DynamicString("[msg.subject]/[Subject]/[nothing]/[msg.size]/[msg.size#2]", null);
        assertTrue(s.isDynamic());
        assertEquals("  Hello /Row <1>//10/2", s.evaluate(ctx));
        assertEquals("plain", new DynamicString("plain", null).resolve(ctx));
        assertFalse(new DynamicString("plain", null).isDynamic());
    }

    @Test
    public void dynamicStringChainsFormatters() throws Exception {
        ScriptExecutionContext ctx = context();
        // Formatters run left to right. Trim then toupper gives HELLO, the median of 10, 2 and 4
        // is 4, def fills a value only when the attribute is absent, and escape then encodes that
        // default.
        assertEquals("HELLO|4|none|&lt;1&gt;", new DynamicString("[msg.subject | trim | toupper]|[msg.size | median()]|[missing | def('none')]|[nothing | def(\"<1>\") | escape]", null).evaluate(ctx));
        assertEquals("$2.00", new DynamicString("[msg.size#2 | currency(2)]", null).evaluate(ctx));
        // An unknown formatter name fails only during evaluate, as a ParseException.
        ParseException e = assertThrows(ParseException.class, () -> new DynamicString("[msg.subject | nope]", null).evaluate(ctx));
        assertEquals("rsb:formatter", e.getCode());
    }

    @Test
    public void dynamicStringEscapesBrackets() throws Exception {
        ScriptExecutionContext ctx = context();
        // A backslash escapes a bracket or another backslash, and a ] inside a quoted argument
        // does not close the expression. An unclosed [ stays as text, and toString returns the
        // template exactly as given.
        DynamicString s = new DynamicString("\\[msg.subject\\] \\\\ [msg.subject | def('a]b')] [open", null);
        assertEquals("[msg.subject] \\   Hello  [open", s.evaluate(ctx));
        assertEquals("\\[msg.subject\\] \\\\ [msg.subject | def('a]b')] [open", s.toString());
        assertEquals("a]b", new DynamicString("[none | def('a]b')]", null).evaluate(ctx));
    }
}
