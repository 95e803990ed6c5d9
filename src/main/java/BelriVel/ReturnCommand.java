/*
 * Parses the return keyword, rejecting any attribute, and at run time throws StopException, which
 * unwinds the script; ScriptCommand catches it so the script ends normally.
 */
package BelriVel;

/** The return keyword: ends the script. */
public class ReturnCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("return", "rsb:return", "api:return", "arc:return");

    private ElementNode element;

    public ReturnCommand(ElementNode element) throws ParseException {
        this.element = element;
        String name = KEYWORDS.resolveTagName(element);
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ParseException(name, name + " should not have any attributes.", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            throw new StopException();
        } finally {
            ctx.leave(this);
        }
    }
}
