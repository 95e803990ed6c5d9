/*
 * Parses the continue keyword, which takes no attributes, and when run throws a ContinueException
 * carrying its element; guard lets that exception pass catch handlers untouched.
 */
package BelriVel;

/** The continue keyword: ends the current iteration of the enclosing enum or call. */
public class ContinueCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("continue", "rsb:continue", "api:continue", "arc:continue");

    private ElementNode element;

    public ContinueCommand(ElementNode element) throws ParseException {
        this.element = element;
        String name = KEYWORDS.resolveTagName(element);
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ParseException(name, name + " should not have any attributes.", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            // Always throws; the finally still calls leave to match enter.
            throw new ContinueException(element);
        } finally {
            ctx.leave(this);
        }
    }
}
