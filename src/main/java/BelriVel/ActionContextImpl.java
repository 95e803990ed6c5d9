/*
 * Links script operations to an execution context. Parameters are read from the input item first
 * and then from the pending output item, and resources are looked up by name with a
 * case-insensitive fallback. Rows are emitted either to an explicit handler or pushed onto the
 * context. commitRow flushes the records queued in the output vector and then the pending output
 * row. runOperation and runOperationForRows push a call frame whose handler receives each row of
 * the sub-operation, and pop the frame afterward.
 */
package BelriVel;

import java.util.Arrays;
import java.util.Vector;

/** The ActionContext of an execution context: its input, a pending output row and the rows' handler. */
public class ActionContextImpl implements ActionContext, ConnectionContext {
    private ScriptExecutionContext ec;
    private RsbItem in;
    private RsbItem out;
    private OutputHandler handler;
    private Vector output = new Vector();

    public ActionContextImpl(ScriptExecutionContext c) {
        // The public constructor wraps the context's input and a fresh empty output row, with no
        // handler, so emitted rows go to ec.pushItem.
        this(c, new RsbItem(c.getInput()), new RsbItem(new DataMap()), null);
    }

    protected ActionContextImpl(ScriptExecutionContext c, RsbItem in, RsbItem out, OutputHandler h) {
        this.ec = c;
        this.in = in;
        this.out = out;
        this.handler = h;
        // Both items are made writable so scripts can set attributes on the input as well as on
        // the output.
        in.setWritable(true);
        out.setWritable(true);
    }

    @Override
    public ScriptExecutionContext getCommand() {
        return ec;
    }

    @Override
    public String getParam(String name) {
        String v = in.getItem().getValue(name);
        // The input wins. The output row is the fallback, so values the script set on its own
        // response are also found.
        return v != null ? v : out.getItem().getValue(name);
    }

    @Override
    public String getValueAt(String name, int index) {
        try {
            // Callers pass a zero-based index, and the item lookup is given one more. Any
            // ServiceException from the lookup reads as null.
            return in.getItem().getValueAt(name, false, index + 1);
        } catch (ServiceException e) {
            return null;
        }
    }

    @Override
    public int getCount(String name) {
        return in.getItem().countOf(name);
    }

    @Override
    public Object getObject(String name) {
        Object o = ec.resources.get(name);
        // The exact key is tried first. If it is absent, the keys are scanned case-insensitively
        // and the first match is returned; the cast assumes every key is a String.
        if (o == null) {
            for (Object k : ec.resources.keySet()) {
                if (((String) k).equalsIgnoreCase(name)) {
                    return ec.resources.get(k);
                }
            }
        }
        return o;
    }

    @Override
    public RecordSet getInput() {
        return in;
    }

    @Override
    public RecordSet createRecord() {
        return new RsbItem(new DataMap(), true);
    }

    @Override
    public void setOutput(String name, String value) {
        out.getItem().put(name, value);
    }

    @Override
    public RecordSet getResponseRecord() {
        return out;
    }

    @Override
    public void commitRow() throws OperationException {
        // Queued records are emitted first, in order and as copies, and the queue is then cleared.
        for (int i = 0; i < output.size(); i++) {
            emit(DataMap.copy(toMap((RecordSet) output.get(i)), false));
        }
        output.clear();
        DataMap row = out.getItem();
        // The pending row is emitted only if it holds any values. It is copied before clear() so
        // the emitted row is not emptied along with it.
        if (row.getValues(null, false).size() > 0) {
            DataMap copy = DataMap.copy(row, false);
            row.clear();
            emit(copy);
        }
    }

    private void emit(DataMap row) throws OperationException {
        // A handler is set only through the protected constructor. When one is present, rows
        // bypass the context's item stack.
        if (handler != null) {
            handler.execute(ec, row);
            return;
        }
        try {
            ec.pushItem(row);
        } catch (OperationException e) {
            throw e;
        } catch (EngineException e) {
            throw new OperationException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public Vector getOutput() {
        return output;
    }

    @Override
    public void runOperation(CommandInterface op, RecordSet input, final ParameterizedOperation rows)
            throws OperationException {
        run(op, input, (c, row) -> {
            try {
                // Each row reaches the callback as a writable RsbItem. ProviderException is turned
                // into OperationException with the same code.
                rows.processRow(new RsbItem(row, true));
            } catch (OperationException e) {
                throw e;
            } catch (ProviderException e) {
                throw new OperationException(e.getCode(), e.getMessage(), e);
            }
        });
    }

    @Override
    public RecordSet[] runOperationForRows(CommandInterface op, RecordSet input) throws OperationException {
        final Vector rows = new Vector();
        // Each row is copied before it is kept, so the collected records do not share the map the
        // handler receives.
        run(op, input, (c, row) -> rows.add(new RsbItem(DataMap.copy(row, false), true)));
        return (RecordSet[]) rows.toArray(new RecordSet[rows.size()]);
    }

    private void run(CommandInterface op, RecordSet input, OutputHandler rows) throws OperationException {
        DataMap m = new DataMap();
        // The input is merged into a fresh map, so the sub-call's parameters are not the caller's
        // record itself.
        m.putAll(toMap(input));
        ec.pushCall(rows, m);
        try {
            new RsbOperation(op).apply(ec, false);
        } finally {
            // popCall runs in finally, which keeps the call stack balanced even when the operation
            // throws.
            ec.popCall();
        }
    }

    @Override
    public void execute(String op, RecordSet input, int flags, RecordSet headers, RecordSet fields)
            throws CodedException {
        ec.call(op, input == null ? null : toMap(input), null, null, new ResultListener() { });
    }

    /** The DataMap behind a RecordSet: the item of a RecordItem, else a copy of its values. */
    static DataMap toMap(RecordSet rs) {
        // A RecordItem yields its backing item, so writes go through to it. Any other record set
        // is copied name by name, and null gives an empty map.
        if (rs instanceof RecordItem) {
            return ((RecordItem) rs).getItem();
        }
        DataMap m = new DataMap();
        if (rs != null) {
            String[] names = rs.getNames();
            for (int i = 0; i < names.length; i++) {
                m.putValues(names[i], new Vector(Arrays.asList(rs.getValues(names[i]))));
            }
        }
        return m;
    }
}
