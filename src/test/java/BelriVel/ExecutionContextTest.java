/*
 * Tests how a script execution context routes rows. Pushed items reach a result listener, or, in a
 * child context, the Executable the child was created with. A registered operation's committed
 * rows reach the handler installed by pushCall, and a ResultQueue hands an operation's rows out
 * through hasNext and nextRow. Most tests start from headless() and derive copies that carry a
 * listener. The remaining tests cover getKeys name matching, the error for an unknown operation, a
 * failure message that gets its line only once, and parsing of an info block.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class ExecutionContextTest {

    /** A test operation: two rows, a = the input x, then a = 2; rows@next reads back from the output. */
    public static class TwoRowsOp implements CommandInterface {
        @Override
        public void execute(ActionContext ctx) throws CodedException {
            // The first row copies input x into a and sets the rows@next property before reading
            // it back, so the property must be visible through getProperty within the same row.
            ctx.setOutput("a", ctx.getParam("x"));
            ctx.setProperty("rows@next", "p1");
            ctx.setOutput("next", ctx.getProperty("rows@next"));
            // The test expects next to be absent from the second row, so a commit must not carry
            // earlier outputs into the next row; a is written again explicitly.
            ctx.commitRow();
            ctx.setOutput("a", "2");
            ctx.commitRow();
        }
    }

    /**
     * All five collaborators are null and the last argument is 8; tests use this where no engine,
     * stream or listener is needed.
     */
    private static ScriptExecutionContext headless() {
        return new ScriptExecutionContext(null, null, null, null, null, 8);
    }

    @Test
    void pushItemGoesToTheListener() throws Exception {
        List<DataMap> rows = new ArrayList<DataMap>();
        // The listener passed as copy's first argument records each row through DataMap.copy.
        ScriptExecutionContext ctx = headless().copy(new ResultListener() {
            public void onResult(ScriptExecutionContext c, DataMap row) {
                rows.add(DataMap.copy(row, false));
            }
        }, null, null, null);
        DataMap row = new DataMap();
        row.put("a", "1");
        // One push must give exactly one listener call, carrying a = 1.
        ctx.pushItem(row);
        assertEquals(1, rows.size());
        assertEquals("1", rows.get(0).getValue("a"));
    }

    @Test
    void pushItemInAChildGoesToItsExecutableCaller() throws Exception {
        List<DataMap> rows = new ArrayList<DataMap>();
        // The parent's listener adds null, so a null entry would show that the child's push went
        // to the parent's listener instead of to the child's caller.
        ScriptExecutionContext parent = headless().copy(new ResultListener() {
            public void onResult(ScriptExecutionContext c, DataMap row) {
                rows.add(null);
            }
        }, null, null, null);
        // The child's caller adds the very row object it receives, which lets assertSame check
        // that the same DataMap instance arrives unchanged.
        ScriptExecutionContext child = parent.createChild((Executable) (c, row) -> rows.add(row), null, null);
        DataMap row = new DataMap();
        child.pushItem(row);
        assertEquals(1, rows.size());
        assertSame(row, rows.get(0));
    }

    @Test
    void registeredOperationRowsReachTheOutputHandler() throws Exception {
        // The class is registered as testTwoRows but looked up as TESTTWOROWS below, so the test
        // expects operation names to match regardless of case.
        RsbEngine.getCache().put("testTwoRows", TwoRowsOp.class);
        ScriptExecutionContext ctx = headless();
        List<DataMap> rows = new ArrayList<DataMap>();
        DataMap in = new DataMap();
        in.put("x", "1");
        // pushCall installs the row handler together with the input map x = 1, and popCall in the
        // finally block pairs with it even when apply throws.
        ctx.pushCall((c, row) -> rows.add(row), in);
        try {
            new RsbOperation("TESTTWOROWS").apply(ctx, false);
        } finally {
            ctx.popCall();
        }
        // Expected: the first row has a = 1 (taken from x) and next = p1, and the second row has a
        // = 2 and no next.
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(0).getValue("a"));
        assertEquals("p1", rows.get(0).getValue("next"));
        assertEquals("2", rows.get(1).getValue("a"));
        assertNull(rows.get(1).getValue("next"));

        // the parameters in the operation's text hold on every apply
        rows.clear();
        ctx.pushCall((c, row) -> rows.add(row), in);
        try {
            // The query x=5 overrides the pushed x = 1 on every apply. Two applies give four rows,
            // and rows.get(2), the first row of the second apply, still has a = 5.
            RsbOperation op = new RsbOperation("TESTTWOROWS?x=5");
            op.apply(ctx, false);
            op.apply(ctx, false);
        } finally {
            ctx.popCall();
        }
        assertEquals(4, rows.size());
        assertEquals("5", rows.get(2).getValue("a"));
    }

    @Test
    void getKeysGivesTheMatchingAttributeNames() {
        DataMap m = new DataMap();
        m.put("ews:Subject", "Hello");
        m.put("ews:Size", "10");
        // Matching ignores case, so ews:subject finds ews:Subject, and a trailing * acts as a
        // wildcard that matches both ews:S names.
        assertEquals(Arrays.asList("ews:Subject"), m.getKeys("ews:subject"));
        assertEquals(2, m.getKeys("ews:S*").size());
    }

    @Test
    void unknownOperationIsAnError() {
        // A name that is absent from the operation cache fails with code rsb:call.
        OperationException e = assertThrows(OperationException.class, () -> headless().loadOperation("noSuchOp"));
        assertEquals("rsb:call", e.getCode());
    }

    @Test
    void resultQueueRunsAnOperationOnItsWorker() throws Exception {
        ActionContextImpl ac = new ActionContextImpl(headless());
        // Every argument after the operation is null or false. The loop calls hasNext(-1) until it
        // returns false, and each nextRow returns one of TwoRowsOp's two rows.
        ResultQueue rq = ResultQueue.create(ac, new TwoRowsOp(), null, null, null, false);
        List<RecordSet> rows = new ArrayList<RecordSet>();
        while (rq.hasNext(-1)) {
            rows.add(rq.nextRow());
        }
        assertEquals(2, rows.size());
        assertEquals("2", rows.get(1).getValue("a"));
    }

    @Test
    void resultQueueAbortedAndDrainedDoesNotRunTheOperationAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The operation commits one row and then sleeps for up to ten seconds, catching the
        // interrupt, so abort arrives while it is still running.
        CommandInterface oneRowThenWait = new CommandInterface() {
            public void execute(ActionContext ctx) throws CodedException {
                runs.incrementAndGet();
                ctx.setOutput("a", "1");
                ctx.commitRow();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // aborted
                }
            }
        };
        ResultQueue rq = ResultQueue.create(new ActionContextImpl(headless()), oneRowThenWait, null, null, null, false);
        assertTrue(rq.hasNext(-1));
        // The row committed before the abort can still be read. hasNext(200) must then be false,
        // and runs must stay 1, so draining the queue does not start the operation again.
        rq.abort(null);
        assertEquals("1", rq.nextRow().getValue("a"));
        assertFalse(rq.hasNext(200));
        assertEquals(1, runs.get());
    }

    @Test
    void failAddsTheLineOnce() {
        ScriptExecutionContext ctx = headless();
        ExecuteException e = new ExecuteException("rsb:x", "bad");
        ctx.setLine(7);
        ctx.enter((Command) null);
        ctx.fail(null, e);
        ctx.fail(null, e);
        assertEquals("rsb:x -- bad (line 7)", e.getFullMessage());
    }

    @Test
    void infoContentIsParsed() {
        // The info block arrives in pieces: the start tag with title T, then a body holding one
        // attr (column a, type int) and one required input i, then a closing tag split into three
        // parts. Each part keeps its XML attributes in attrs, and the input has isInput set.
        OperationInfo op = new OperationInfo("api:info", "");
        op.addContent("<api:info title=\"T\">",
                "<attr name=\"a\" xs:type=\"int\"/><input name=\"i\" required=\"true\"/>", "</", "api:info", ">");
        assertEquals("T", op.getAttribute("title"));
        assertEquals(1, op.getColumns().size());
        OperationInfo.Field col = (OperationInfo.Field) op.getColumns().get(0);
        assertEquals("a", col.name);
        assertEquals("int", col.attrs.get("xs:type"));
        assertEquals(1, op.getInputs().size());
        OperationInfo.Field input = (OperationInfo.Field) op.getInputs().get(0);
        assertEquals("i", input.name);
        assertTrue(input.isInput);
        assertEquals("true", input.attrs.get("required"));
    }
}
