/*
 * Checks at parse time that first sits directly under a call or enum element and has no
 * attributes; at run time it runs its children between the context's enter and leave.
 */
package BelriVel;

/** The first keyword: a body its enclosing enum or call runs on the first iteration only. */
public class FirstCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("first", "rsb:first", "api:first", "arc:first");

    private ElementNode element;

    public FirstCommand(ElementNode element) throws ParseException {
        this.element = element;
        String name = KEYWORDS.resolveTagName(element);
        // The parent's command is created here so the following instanceof test has a command
        // object to examine.
        CommandFactory.createCommand(element.getParent());
        Object parent = element.getParent().command;
        if (!(parent instanceof CallElement) && !(parent instanceof EnumElement)) {
            throw new ParseException(name, name + " can only be within " + TagNames.qualify(name, "call") + " or "
                    + TagNames.qualify(name, "enum") + ".", element);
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
            // An error in the body is passed to ctx.fail and rethrown unchanged, and leave runs
            // whether or not the body failed.
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }
}
