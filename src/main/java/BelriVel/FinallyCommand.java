/*
 * Checks at parse time that the finally element sits under an allowed parent and has no
 * attributes, then at run time executes its child elements inside the context's enter/leave
 * bracket.
 */
package BelriVel;

/** The finally keyword: a body its parent (script, try, scope, call or render) always runs after its own. */
public class FinallyCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("finally", "rsb:finally", "api:finally", "arc:finally");

    private ElementNode element;
    private String name;

    public FinallyCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        // The parent's command is built here, before the check below reads
        // element.getParent().command.
        CommandFactory.createCommand(element.getParent());
        Object parent = element.getParent().command;
        if (!(parent instanceof ContainerElement) && !(parent instanceof CallElement) && !(parent instanceof RenderCommand)) {
            throw new ParseException(name, name + " is not allowed as a child of " + element.getParent().getTagName() + ".", element);
        }
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ParseException(name, name + " should not have any attributes.", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            ContainerElement.runChildren(element, ctx);
        } catch (EngineException e) {
            // The failure is reported to the context with this command before the same exception
            // is rethrown; leave still runs in the finally block.
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }
}
