/*
 * Parses a block keyword that takes no attributes and collects its catch and finally children as
 * they are visited. When run, it sets the line, enters the context and runs every child command in
 * order through guard, then leaves the context whether or not an error escaped. guard offers an
 * engine error to each catch handler in turn; break and continue errors skip the handlers. The
 * static helpers walk an element's children and run their commands, and runIteration and runLast
 * split a loop body between commands run on each pass and commands run after the loop.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.Vector;

/** Base of the block keywords (script, try, scope): runs the body under its catch and finally handlers. */
public abstract class ContainerElement implements Command, ChildElementVisitor {

    static final TagNames DEFINITION = new TagNames("script", "rsb:script", "api:script", "arc:script", "try", "scope");

    protected ElementNode element;
    protected String name;
    /**
     * Filled by visit in document order; handleCatch tries the handlers in that same order.
     */
    private Vector catchHandlers = new Vector();
    /**
     * At most one; visit raises a ParseException on a second finally child.
     */
    private FinallyCommand finallyBlock;

    protected ContainerElement(ElementNode element, TagNames keywords) throws ParseException {
        this.element = element;
        // The tag name as resolved here is the one shown in this block's parse errors.
        this.name = keywords.resolveTagName(element);
        // A null or empty attribute list is accepted; any attribute at all fails the parse.
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ParseException(name, name + " should not have any attributes.", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            guard(c -> runChildren(element, c), catchHandlers, finallyBlock, ctx);
        } catch (EngineException e) {
            // Only an error that no catch handler took reaches here; the context is told of it
            // before it propagates.
            ctx.fail(this, e);
            throw e;
        } finally {
            // Pairs with enter on every exit, normal or failing.
            ctx.leave(this);
        }
    }

    @Override
    public void visit(ElementNode node) throws ParseException {
        // Children other than catch and finally are left alone here.
        if (node.command instanceof CatchElement) {
            element.retain(node);
            catchHandlers.addElement(node.command);
        } else if (node.command instanceof FinallyCommand) {
            // The finally block is taken from the first one seen, so a second one is an error
            // rather than a silent replacement.
            if (finallyBlock != null) {
                throw repeatedFinally(name, element);
            }
            element.retain(node);
            finallyBlock = (FinallyCommand) node.command;
        }
    }

    static ParseException repeatedFinally(String name, ElementNode element) {
        return new ParseException(name, TagNames.qualify(name, "finally") + " can not be repeated within "
                + name + ".", element);
    }

    /** Runs the block; an error goes to the catch handlers in turn and is rethrown when none catches it; finally always runs. */
    static void guard(Command block, Vector handlers, FinallyCommand finallyBlock, ScriptExecutionContext ctx)
            throws EngineException {
        try {
            try {
                block.execute(ctx);
            } catch (EngineException e) {
                // Break and continue pass straight through, so an enclosing loop receives them
                // unchanged; any other error is rethrown as the same object when no handler
                // reports it caught.
                if (e instanceof BreakException || e instanceof ContinueException || !handleCatch(handlers, e, ctx)) {
                    throw e;
                }
            }
        } finally {
            // Runs after a normal end, after a caught error and while an error propagates; an
            // error thrown by the finally block replaces the pending one.
            if (finallyBlock != null) {
                finallyBlock.execute(ctx);
            }
        }
    }

    static boolean handleCatch(Vector handlers, EngineException e, ScriptExecutionContext ctx) throws EngineException {
        for (int i = 0; i < handlers.size(); i++) {
            CatchElement handler = (CatchElement) handlers.elementAt(i);
            // Errors that are not ExchangeException are wrapped with the same code and message and
            // the original as cause, so every handler receives an ExchangeException.
            handler.setException(e instanceof ExchangeException ? (ExchangeException) e
                    : new ExchangeException(e.getCode(), e.getMessage(), e));
            handler.execute(ctx);
            // The handler itself decides whether it caught the error; the first that does ends the
            // search and later handlers do not run.
            if (handler.isCaught()) {
                return true;
            }
        }
        // An empty handler list lands here, so the error is rethrown.
        return false;
    }

    static void runChildren(ElementNode element, ScriptExecutionContext ctx) throws EngineException {
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements()) {
            Command command = (Command) ((ElementNode) e.nextElement()).command;
            // Child nodes without a command are skipped.
            if (command != null) {
                command.execute(ctx);
            }
        }
    }

    /** Runs one iteration of a loop body: last is kept for after the loop, first runs on the first iteration only. */
    static void runIteration(ElementNode element, ScriptExecutionContext ctx, boolean first) throws EngineException {
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements()) {
            Command command = (Command) ((ElementNode) e.nextElement()).command;
            // With first true, FirstCommand and ordinary commands run; on later passes only
            // ordinary ones run; LastElement never runs here.
            if (command != null && !(command instanceof LastElement) && (first || !(command instanceof FirstCommand))) {
                command.execute(ctx);
            }
        }
    }

    static void runLast(ElementNode element, ScriptExecutionContext ctx) throws EngineException {
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements()) {
            Command command = (Command) ((ElementNode) e.nextElement()).command;
            // A null command fails instanceof, so no separate null check is needed.
            if (command instanceof LastElement) {
                command.execute(ctx);
            }
        }
    }
}
