/*
 * Tests the script keywords end to end. run parses a script, copies the command context of a fresh
 * engine with a listener that collects every pushed row, executes the parse tree's root and
 * returns the collected rows. run keeps that context in the ctx field, so a test can read items
 * left behind after an exception. JUnit's default per-method instance gives every test an empty
 * rows list. The static block registers CountOp as kwCount before any test runs, so scripts can
 * name it in op or use it as a keyword. parseError checks the messages of scripts that must not
 * parse.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class KeywordsTest {

    /** A test operation: rows n = 1..count (count from the input, 3 by default). */
    public static class CountOp implements CommandInterface {
        @Override
        public void execute(ActionContext ctx) throws CodedException {
            // No count gives three rows, and count 0 gives none, which the call tests use to reach
            // else.
            String count = ctx.getParam("count");
            int total = count == null ? 3 : Integer.parseInt(count);
            for (int i = 1; i <= total; i++) {
                ctx.setOutput("n", String.valueOf(i));
                ctx.commitRow();
            }
        }
    }

    static {
        RsbEngine.getCache().put("kwCount", CountOp.class);
    }

    private final List<DataMap> rows = new ArrayList<DataMap>();
    private ScriptExecutionContext ctx;

    private static ScriptParser parse(String script) throws Exception {
        ScriptParser parser = new ScriptParser(null);
        // The script text is the third argument; afterwards the tree is reachable as parser.root.
        parser.parse("test", null, script, null, null);
        return parser;
    }

    private List<DataMap> run(String script) throws Exception {
        return run(script, null);
    }

    private List<DataMap> run(String script, OutputStream out) throws Exception {
        ScriptParser parser = parse(script);
        RsbEngine engine = new RsbEngine("", null);
        // The stream passed to createContext receives printed text, and copy attaches the listener
        // so that pushed rows land in rows.
        ScriptExecutionContext base = ((ConnectionContext) engine.createContext(null, null, out, null, 8)).getCommand();
        ctx = base.copy(new ResultListener() {
            public void onResult(ScriptExecutionContext c, DataMap row) {
                rows.add(DataMap.copy(row, false));
            }
        }, null, null, null);
        parser.root.execute(ctx);
        return rows;
    }

    private DataMap single(String script) throws Exception {
        List<DataMap> result = run(script);
        // single fails the test unless the script pushed exactly one row.
        assertEquals(1, result.size());
        return result.get(0);
    }

    private static String parseError(String script) {
        // These failures happen while parsing, before anything runs, so they are checked by
        // message text.
        return assertThrows(ScriptException.class, () -> parse(script)).getMessage();
    }

    @Test
    void setSetcAndUnsetWriteAttributes() throws Exception {
        // c# appends, so two sets build the values 1 and 2. The value [a] is resolved when set, so
        // other.o is x. setc fills [other.o] in its body text, giving hello x. unset removes e,
        // and the bare push sends the item that the unqualified names were written to.
        DataMap row = single("<api:set attr=\"a\" value=\"x\"/><api:set attr=\"b\">text</api:set>"
                + "<api:set attr=\"c#\" value=\"1\"/><api:set attr=\"c#\" value=\"2\"/>"
                + "<api:set item=\"other\" attr=\"o\" value=\"[a]\"/><api:setc attr=\"d\">hello [other.o]</api:setc>"
                + "<api:set attr=\"e\" value=\"gone\"/><api:unset attr=\"e\"/><api:push/>");
        assertEquals("x", row.getValue("a"));
        assertEquals("text", row.getValue("b"));
        assertEquals(Arrays.asList("1", "2"), row.getValues("c", false));
        assertEquals("hello x", row.getValue("d"));
        assertNull(row.getValue("e"));
    }

    @Test
    void conditionsRunTheBodyOrTheElse() throws Exception {
        // check runs its body when out.a has a value and else when it does not. exists tests the
        // item or the attribute. equals is case-sensitive unless case=ignore, so notequals holds
        // for Hello against hello. match defaults to a glob, which H*o satisfies, while the regex
        // h.* does not match Hello and reaches else. out.bad must never be set.
        DataMap row = single("<api:set attr=\"out.a\" value=\"Hello\"/>"
                + "<api:check attr=\"out.a\"><api:set attr=\"out.check\" value=\"yes\"/></api:check>"
                + "<api:check attr=\"out.none\"><api:else><api:set attr=\"out.nocheck\" value=\"yes\"/></api:else></api:check>"
                + "<api:exists item=\"out\"><api:set attr=\"out.exists\" value=\"yes\"/></api:exists>"
                + "<api:exists attr=\"out.none\"><api:set attr=\"out.bad\" value=\"1\"/></api:exists>"
                + "<api:equals attr=\"out.a\" value=\"hello\" case=\"ignore\"><api:set attr=\"out.eq\" value=\"yes\"/></api:equals>"
                + "<api:equals attr=\"out.a\" value=\"hello\"><api:set attr=\"out.bad\" value=\"2\"/></api:equals>"
                + "<api:notequals attr=\"out.a\" value=\"hello\"><api:set attr=\"out.ne\" value=\"yes\"/></api:notequals>"
                + "<api:match attr=\"out.a\" pattern=\"H*o\"><api:set attr=\"out.glob\" value=\"yes\"/></api:match>"
                + "<api:match attr=\"out.a\" pattern=\"h.*\" type=\"regex\"><api:else><api:set attr=\"out.regex\" value=\"no\"/>"
                + "</api:else></api:match><api:push item=\"out\"/>");
        assertEquals("yes", row.getValue("check"));
        assertEquals("yes", row.getValue("nocheck"));
        assertEquals("yes", row.getValue("exists"));
        assertEquals("yes", row.getValue("eq"));
        assertEquals("yes", row.getValue("ne"));
        assertEquals("yes", row.getValue("glob"));
        assertEquals("no", row.getValue("regex"));
        assertNull(row.getValue("bad"));
    }

    @Test
    void catchGetsTheThrownCodeAndFinallyRuns() throws Exception {
        // throw skips the rest of the try body, so after is never set. The my:* catch takes
        // my:code and exposes it as _code, and finally runs after it.
        DataMap row = single("<api:try><api:throw code=\"my:code\" desc=\"boom\"/><api:set attr=\"out.after\" value=\"ran\"/>"
                + "<api:catch code=\"my:*\"><api:set attr=\"out.caught\" value=\"[_code]\"/></api:catch>"
                + "<api:finally><api:set attr=\"out.finally\" value=\"yes\"/></api:finally></api:try><api:push item=\"out\"/>");
        assertNull(row.getValue("after"));
        assertEquals("my:code", row.getValue("caught"));
        assertEquals("yes", row.getValue("finally"));
    }

    @Test
    void anUncaughtCodeLeavesTheScriptAfterFinally() throws Exception {
        // y:* does not match x:1, so the exception leaves the script with its code, but only after
        // finally has set out.fin, which the test reads through the stored ctx.
        ExchangeException e = assertThrows(ExchangeException.class, () -> run("<api:scope>"
                + "<api:throw code=\"x:1\" desc=\"d\"/><api:catch code=\"y:*\"/>"
                + "<api:finally><api:set attr=\"out.fin\" value=\"yes\"/></api:finally></api:scope>"));
        assertEquals("x:1", e.getCode());
        assertEquals("yes", ctx.getItem("out").getValue("fin"));
    }

    @Test
    void enumRangeWithFirstLastBreakAndContinue() throws Exception {
        // Trace over 1..5: first records 1; 1 is added to seen; 2 hits continue; 3 is added; 4
        // hits break before it is added, so 5 is never reached. last nevertheless ends up 4, the
        // value at which the loop broke.
        DataMap row = single("<api:enum range=\"1..5\">"
                + "<api:first><api:set attr=\"out.first\" value=\"[_value]\"/></api:first>"
                + "<api:equals attr=\"_value\" value=\"2\"><api:continue/></api:equals>"
                + "<api:equals attr=\"_value\" value=\"4\"><api:break/></api:equals>"
                + "<api:set attr=\"out.seen#\" value=\"[_value]\"/>"
                + "<api:last><api:set attr=\"out.last\" value=\"[_value]\"/></api:last>"
                + "</api:enum><api:push item=\"out\"/>");
        assertEquals(Arrays.asList("1", "3"), row.getValues("seen", false));
        assertEquals("1", row.getValue("first"));
        assertEquals("4", row.getValue("last"));
    }

    @Test
    void enumOverItemValuesAndForeach() throws Exception {
        // Enumerating an item visits each attribute with its name in _attr, its value in _value
        // and a count from 1 in _index, so x gives 1-1 and y gives 2-2; the target name
        // out.[_attr] is itself resolved. values is split at the separator, and foreach walks the
        // values of the multi-valued l in order.
        DataMap row = single("<api:set attr=\"src.x\" value=\"1\"/><api:set attr=\"src.y\" value=\"2\"/>"
                + "<api:enum item=\"src\"><api:set attr=\"out.[_attr]\" value=\"[_value]-[_index]\"/></api:enum>"
                + "<api:enum values=\"a|b\" separator=\"|\"><api:set attr=\"out.v#\" value=\"[_value]\"/></api:enum>"
                + "<api:set attr=\"l#\" value=\"p\"/><api:set attr=\"l#\" value=\"q\"/>"
                + "<api:foreach attr=\"l\"><api:set attr=\"out.f#\" value=\"[_value]\"/></api:foreach>"
                + "<api:push item=\"out\"/>");
        assertEquals("1-1", row.getValue("x"));
        assertEquals("2-2", row.getValue("y"));
        assertEquals(Arrays.asList("a", "b"), row.getValues("v", false));
        assertEquals(Arrays.asList("p", "q"), row.getValues("f", false));
    }

    @Test
    void selectRunsTheMatchingCaseOrTheDefault() throws Exception {
        // Only the case matching b runs, and default is skipped once a case matched. With value z
        // no case matches, so default sets d.
        DataMap row = single("<api:set attr=\"v\" value=\"b\"/><api:select attr=\"v\">"
                + "<api:case value=\"a\"><api:set attr=\"out.r\" value=\"A\"/></api:case>"
                + "<api:case value=\"b\"><api:set attr=\"out.r\" value=\"B\"/></api:case>"
                + "<api:default><api:set attr=\"out.r\" value=\"D\"/></api:default></api:select>"
                + "<api:select value=\"z\"><api:case value=\"a\"/>"
                + "<api:default><api:set attr=\"out.d\" value=\"D\"/></api:default></api:select><api:push item=\"out\"/>");
        assertEquals("B", row.getValue("r"));
        assertEquals("D", row.getValue("d"));
    }

    @Test
    void mapSplitEvalAndComment() throws Exception {
        // The rule *=ews:* copies each ews: attribute of src to out without the prefix, giving
        // Subject and Size, and copy=plain copies plain under the name copy. split stores three
        // values, eval writes the comparison result true, and nothing inside comment runs.
        DataMap row = single("<api:set attr=\"src.ews:Subject\" value=\"Hi\"/><api:set attr=\"src.ews:Size\" value=\"10\"/>"
                + "<api:set attr=\"src.plain\" value=\"p\"/><api:map from=\"src\" to=\"out\" map=\"*=ews:*;copy=plain\"/>"
                + "<api:split attr=\"out.parts\" value=\"a;b;c\" separator=\";\"/>"
                + "<api:eval exp=\"'a' = 'a'\" attr=\"out.same\"/>"
                + "<api:comment><api:set attr=\"out.never\" value=\"x\"/></api:comment><api:push item=\"out\"/>");
        assertEquals("Hi", row.getValue("Subject"));
        assertEquals("10", row.getValue("Size"));
        assertEquals("p", row.getValue("copy"));
        assertEquals(Arrays.asList("a", "b", "c"), row.getValues("parts", false));
        assertEquals("true", row.getValue("same"));
        assertNull(row.getValue("never"));
    }

    @Test
    void callRunsTheBodyPerRowThenLastOrElse() throws Exception {
        // The first call runs its body once for each of kwCount's three rows, with n readable
        // directly and through the item named row, and last runs on the final row. The second call
        // picks up count = 0 from the attribute set just before it, so it yields no rows and only
        // else runs.
        DataMap row = single("<api:call op=\"kwCount\" item=\"row\">"
                + "<api:set attr=\"out.n#\" value=\"[n]\"/><api:set attr=\"out.via#\" value=\"[row.n]\"/>"
                + "<api:last><api:set attr=\"out.last\" value=\"[n]\"/></api:last></api:call>"
                + "<api:set attr=\"count\" value=\"0\"/>"
                + "<api:call op=\"kwCount\"><api:set attr=\"out.bad\" value=\"1\"/>"
                + "<api:else><api:set attr=\"out.none\" value=\"yes\"/></api:else></api:call><api:push item=\"out\"/>");
        assertEquals(Arrays.asList("1", "2", "3"), row.getValues("n", false));
        assertEquals(Arrays.asList("1", "2", "3"), row.getValues("via", false));
        assertEquals("3", row.getValue("last"));
        assertEquals("yes", row.getValue("none"));
        assertNull(row.getValue("bad"));
    }

    @Test
    void callTakesItsInputFromTheInItems() throws Exception {
        // The attributes of the item named in in become the operation's input, so count = 2 yields
        // rows 1 and 2.
        DataMap row = single("<api:set attr=\"args.count\" value=\"2\"/>"
                + "<api:call op=\"kwCount\" in=\"args\"><api:set attr=\"out.n#\" value=\"[n]\"/></api:call>"
                + "<api:push item=\"out\"/>");
        assertEquals(Arrays.asList("1", "2"), row.getValues("n", false));
    }

    @Test
    void breakAndCatchInsideACall() throws Exception {
        // break stops the first call after row 2 has been recorded. In the second call, the throw
        // on row 1 is caught by the call's own catch, and no later row is recorded.
        DataMap row = single("<api:call op=\"kwCount\"><api:set attr=\"out.b#\" value=\"[n]\"/>"
                + "<api:equals attr=\"n\" value=\"2\"><api:break/></api:equals></api:call>"
                + "<api:call op=\"kwCount\"><api:set attr=\"out.rows#\" value=\"[n]\"/><api:throw code=\"my:row\" desc=\"bad\"/>"
                + "<api:catch code=\"my:row\"><api:set attr=\"out.caught\" value=\"[_code]\"/></api:catch></api:call>"
                + "<api:push item=\"out\"/>");
        assertEquals(Arrays.asList("1", "2"), row.getValues("b", false));
        assertEquals(Arrays.asList("1"), row.getValues("rows", false));
        assertEquals("my:row", row.getValue("caught"));
    }

    @Test
    void pushWithOpAndRegisteredOperationKeyword() throws Exception {
        // push with op pushes each row of the operation, here two rows because count is 2. The
        // registered name also works as a keyword taking its attributes as input, and its body
        // runs for its single row. The third result is out.
        List<DataMap> result = run("<api:set attr=\"count\" value=\"2\"/><api:push op=\"kwCount\"/>"
                + "<api:kwCount count=\"1\"><api:set attr=\"out.r#\" value=\"[n]\"/></api:kwCount><api:push item=\"out\"/>");
        assertEquals(3, result.size());
        assertEquals("1", result.get(0).getValue("n"));
        assertEquals("2", result.get(1).getValue("n"));
        assertEquals(Arrays.asList("1"), result.get(2).getValues("r", false));
    }

    @Test
    void includeRunsAScriptWhoseRowsGoToTheCallerAndImportRunsInline() throws Exception {
        // include runs the file as a separate script whose push reaches the listener first, while
        // import runs inline, so its set lands in the item pushed by the final push. Both read x =
        // 1 from the caller.
        Path included = Files.createTempFile("kw-include", ".rsb");
        Path imported = Files.createTempFile("kw-import", ".rsb");
        try {
            Files.write(included, "<api:set attr=\"inc\" value=\"[x]\"/><api:push/>".getBytes(StandardCharsets.UTF_8));
            Files.write(imported, "<api:set attr=\"imp\" value=\"[x]\"/>".getBytes(StandardCharsets.UTF_8));
            List<DataMap> result = run("<api:set attr=\"x\" value=\"1\"/><api:include file=\"" + included + "\"/>"
                    + "<api:import file=\"" + imported + "\"/><api:push/>");
            assertEquals(2, result.size());
            assertEquals("1", result.get(0).getValue("inc"));
            assertEquals("1", result.get(1).getValue("imp"));
        } finally {
            Files.delete(included);
            Files.delete(imported);
        }
    }

    @Test
    void printWritesTextAndReturnEndsTheScript() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Text outside keywords is printed with [name] filled in, and return ends the script
        // before the trailing text.
        run("<api:set attr=\"name\" value=\"World\"/>Hello [name]!<api:return/>not printed", out);
        assertEquals("Hello World!", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    void parseErrors() {
        // Each script must fail to parse with a message that names its problem: an unknown
        // keyword, a missing attr or op, an unknown attribute, finally inside enum, first at top
        // level, and an unsupported match type.
        assertTrue(parseError("<api:nosuch/>").contains("nosuch"));
        assertTrue(parseError("<api:set value=\"x\"/>").contains("'attr'"));
        assertTrue(parseError("<api:call/>").contains("'op'"));
        assertTrue(parseError("<api:set attr=\"a\" bogus=\"1\"/>").contains("Unknown attribute bogus"));
        assertTrue(parseError("<api:enum values=\"a\"><api:finally/></api:enum>").contains("not allowed"));
        assertTrue(parseError("<api:first/>").contains("can only be within"));
        assertTrue(parseError("<api:match attr=\"a\" pattern=\"b\" type=\"exact\"/>").contains("Unknown match type"));
    }
}
