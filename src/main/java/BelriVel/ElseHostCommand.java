/*
 * Shares the run and parse logic of the condition keywords. A subclass supplies evaluate, and
 * execute runs either the element's children or the else branch that visit lifted out of them
 * during parsing.
 */
package BelriVel;

/** Base of the condition keywords (check, equals, exists, match, notequals): runs the body when true, else the else branch. */
public abstract class ElseHostCommand implements Command, ChildElementVisitor, ElseHostTag {

    protected ElementNode element;
    protected String name;
    private Command elseBranch;

    protected ElseHostCommand(ElementNode element, TagNames keywords) {
        this.element = element;
        this.name = keywords.resolveTagName(element);
    }

    protected abstract boolean evaluate(ScriptExecutionContext ctx) throws EngineException;

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        // enter is paired with leave in the finally block, so the context is left even when the
        // body throws. An EngineException is first reported with fail and then rethrown.
        ctx.enter(this);
        try {
            if (evaluate(ctx)) {
                ContainerElement.runChildren(element, ctx);
            } else if (elseBranch != null) {
                elseBranch.execute(ctx);
            }
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }

    @Override
    public void visit(ElementNode node) throws ParseException {
        // The else clause is detached from the body so it is not run as an ordinary child when the
        // condition is true; a later else clause replaces an earlier one.
        if (node.command instanceof ElseClause) {
            element.removeChild(node);
            elseBranch = (ElseClause) node.command;
        }
    }

    protected ParseException unknownAttribute(String attr) {
        return new ParseException(name, "Unknown attribute " + attr + ".", element);
    }

    protected ParseException missingAttribute(String attrs) {
        return new ParseException(name, "Attribute " + attrs + " must be specified for " + name + ".", element);
    }

    protected static String valueOf(DynamicString expr, ScriptExecutionContext ctx) throws ExecuteException {
        return expr == null ? null : expr.evaluate(ctx);
    }
}
