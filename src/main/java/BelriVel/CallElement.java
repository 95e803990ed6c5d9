/*
 * Turns a call element into an operation call whose rows drive its body. The constructor reads the
 * operation expression, the input items, an optional item name and, for a registered keyword,
 * named inputs; visit collects else, catch and finally children. execute saves and resets the
 * per-run row state, runs call under the catch and finally handlers, and restores that state
 * afterwards. call evaluates the target, builds an input map, pushes this element with pushCall
 * and applies the operation. Rows are counted only in execute(ctx, row), which runs the body per
 * row or pushes each row out in op mode; afterwards the else branch runs for zero rows, otherwise
 * the last block.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** The call keyword (and push op=): calls an operation, script or feed and runs its body per row, else when there is none, then last. */
public class CallElement implements Command, ChildElementVisitor, OutputHandler, ElseHostTag {

    /**
     * The four accepted spellings of the tag; ACTION_TYPE is the same set under another name.
     */
    static final TagNames KEYWORDS = new TagNames("call", "rsb:call", "api:call", "arc:call");
    static final TagNames ACTION_TYPE = KEYWORDS;

    protected ElementNode element;
    protected String name;
    /**
     * Required: set from the keyword when registered, otherwise from any attribute whose name
     * starts with "op".
     */
    private DynamicString opExpr;
    private DynamicString inExpr;
    private DynamicString itemExpr;
    /**
     * Named inputs of a registered call; insertion order is kept, so they are set in declared
     * order after the input items.
     */
    private Map<String, DynamicString> inputs = new LinkedHashMap<String, DynamicString>();
    private boolean opMode;
    private Command elseBranch;
    private Vector catchHandlers = new Vector();
    private FinallyCommand finallyBlock;

    /**
     * Rows received in the current run, reset to 0 by execute and counted in execute(ctx, row).
     */
    private int rows;
    /**
     * A copy of the latest row, used after the rows for the item and the last block.
     */
    private DataMap lastRow;
    private String rowItem;

    public CallElement(ElementNode n) throws ParseException {
        this(n, false);
    }

    /** With registered set, the keyword is the operation and the other attributes are its inputs. */
    CallElement(ElementNode n, boolean registered) throws ParseException {
        element = n;
        // A call-form keyword resolves to its tag name; otherwise the element name is used, which
        // also labels parse errors.
        name = KEYWORDS.matches(n.getKeyword()) ? KEYWORDS.resolveTagName(n) : n.getElementName();
        if (registered) {
            opExpr = new DynamicString(n.getKeyword(), n);
        }
        Enumeration e = n.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName().toLowerCase();
            DynamicString value = new DynamicString(attribute.getValue(), n);
            // Each attribute starting with "op" overwrites the last, so the final one wins; when
            // registered such attributes fall through to named inputs.
            if (!registered && key.startsWith("op")) {
                opExpr = value;
            } else if (key.equals("in") || key.equals("input")) {
                inExpr = value;
            } else if (key.equals("out") || key.equals("output") || key.equals("item")) {
                itemExpr = value;
            } else if (registered) {
                inputs.put(attribute.getName(), value);
            } else {
                throw new ParseException(name, "Unknown attribute " + attribute.getName() + ".", n);
            }
        }
        // Never triggers for a registered call, since opExpr is set from the keyword before the
        // loop.
        if (opExpr == null) {
            throw new ParseException(name, "Attribute 'op' must be specified for " + name + ".", n);
        }
    }

    /** In op mode (push op=) every row is pushed out of the script instead of running the body. */
    public void setOpMode(boolean b) {
        opMode = b;
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        // rows, lastRow and rowItem live on the shared parsed element; saving them here and
        // restoring them in finally keeps a run that re-enters this element from leaving its
        // counts behind.
        int savedRows = rows;
        DataMap savedLast = lastRow;
        String savedItem = rowItem;
        rows = 0;
        lastRow = null;
        try {
            ContainerElement.guard(this::call, catchHandlers, finallyBlock, ctx);
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            rows = savedRows;
            lastRow = savedLast;
            rowItem = savedItem;
            ctx.leave(this);
        }
    }

    private void call(ScriptExecutionContext ctx) throws EngineException {
        // Evaluated once per run, before any row arrives, so each row can be stored under this
        // name.
        rowItem = itemExpr == null ? null : itemExpr.evaluate(ctx);
        try {
            invoke(ctx);
        } catch (BreakException stop) {
            // break ends the rows normally
        }
        // With no rows the else branch runs even in op mode; with rows in op mode nothing more
        // runs, as each row was already pushed.
        if (rows == 0) {
            if (elseBranch != null) {
                elseBranch.execute(ctx);
            }
        } else if (!opMode) {
            if (rowItem != null) {
                ctx.items.put(rowItem, lastRow);
            }
            // popRecord sits in finally so the record stack stays balanced if the last block
            // throws.
            ctx.pushRecord(lastRow);
            try {
                ContainerElement.runLast(element, ctx);
            } finally {
                ctx.popRecord();
            }
        }
    }

    private void invoke(ScriptExecutionContext ctx) throws EngineException {
        String target = opExpr.evaluate(ctx);
        String lower = target.toLowerCase();
        // Case-insensitive: "Accounts.RSD" is resolved as a path relative to this element, while
        // "getAccounts" goes to applierFor unchanged.
        if (lower.endsWith(".rsb") || lower.endsWith(".rsd")) {
            target = IncludeCommand.resolvePath(element, target);
        }
        try {
            OperationApplier applier = ScriptExecutionContext.applierFor(ctx, target);
            // The input map is built before pushCall runs, so its expressions see the caller's
            // context, not the new call.
            ctx.pushCall(this, buildInput(ctx));
            try {
                applier.apply(ctx, false);
            } finally {
                ctx.popCall();
            }
        } catch (EngineException e) {
            // Restores the body's own error that execute(ctx, row) wrapped in an
            // OperationException.
            throw unwrap(e);
        } catch (ProviderException e) {
            throw new ExchangeException(e.getCode(), e.getMessage(), e);
        }
    }

    private DataMap buildInput(ScriptExecutionContext ctx) throws EngineException {
        DataMap input = new DataMap();
        if (inExpr == null) {
            input.putAll(ctx.getCurrentItem());
        } else {
            // Names split on commas and whitespace; " a, b c" gives "", "a", "b", "c", and the
            // empty first token is skipped.
            for (String itemName : inExpr.evaluate(ctx).split("[,\\s]+")) {
                if (itemName.length() == 0) {
                    continue;
                }
                DataMap item = ctx.getItem(itemName);
                if (item == null) {
                    // A missing input item fails at run time, though as a ParseException.
                    throw new ParseException(name, "Item " + itemName + " used as an input item does not exist.", element);
                }
                input.putAll(item);
            }
        }
        for (Map.Entry<String, DynamicString> entry : inputs.entrySet()) {
            input.setValue(entry.getKey(), entry.getValue().evaluate(ctx));
        }
        return input;
    }

    /** Gives back the error of a body that reached here wrapped by the row handler or the operation. */
    static EngineException unwrap(EngineException e) {
        // Peels OperationException layers while the cause is an EngineException with a non-empty
        // code; a wrapper around a cause with code "404" yields that cause, and a cause with an
        // empty code stops the loop.
        while (e instanceof OperationException && e.getCause() instanceof EngineException
                && !StringUtil.isEmpty(((EngineException) e.getCause()).getCode())) {
            e = (EngineException) e.getCause();
        }
        return e;
    }

    @Override
    public void visit(ElementNode n) throws ParseException {
        if (n.command instanceof ElseClause) {
            // else leaves the children and runs only from call when there are no rows; catch and
            // finally stay via retain and go to guard.
            element.removeChild(n);
            elseBranch = (ElseClause) n.command;
        } else if (n.command instanceof CatchElement) {
            element.retain(n);
            catchHandlers.addElement(n.command);
        } else if (n.command instanceof FinallyCommand) {
            if (finallyBlock != null) {
                throw ContainerElement.repeatedFinally(name, element);
            }
            element.retain(n);
            finallyBlock = (FinallyCommand) n.command;
        }
    }

    /** Receives one row of the call: runs the body with the row as the current item, or pushes it in op mode. */
    @Override
    public void execute(ScriptExecutionContext ctx, DataMap row) throws OperationException {
        // Counted before the op-mode check, so pushed rows also keep the else branch from running.
        rows++;
        try {
            if (opMode) {
                ctx.pushItem(row);
                return;
            }
            lastRow = DataMap.copy(row, false);
            if (rowItem != null) {
                ctx.items.put(rowItem, row);
            }
            ctx.pushRecord(row);
            try {
                // The flag is true only for the first row.
                ContainerElement.runIteration(element, ctx, rows == 1);
            } catch (ContinueException next) {
                // on to the next row
            } finally {
                ctx.popRecord();
            }
        } catch (EngineException e) {
            // The handler signature allows only OperationException; the code and message are kept
            // so unwrap can recover the cause.
            throw new OperationException(e.getCode(), e.getMessage(), e);
        }
    }
}
