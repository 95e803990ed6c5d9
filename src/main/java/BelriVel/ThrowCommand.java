/*
 * Parses a throw element's attributes once into expressions, then on each run evaluates them and
 * throws an ExchangeException carrying the code and description, reporting the failure to the
 * context before it leaves.
 */
package BelriVel;

import java.util.Enumeration;

/** The throw keyword: throws an error with the given code and description. */
public class ThrowCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("throw", "rsb:throw", "api:throw", "arc:throw");

    private ElementNode element;
    private String name;
    private DynamicString codeExpr;
    private DynamicString descExpr;

    public ThrowCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            // Keys are lower-cased, so Code and CODE both match, and any name starting with desc
            // or mes, such as description or message, sets the description.
            String key = attribute.getName().toLowerCase();
            if (key.equals("code")) {
                codeExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.startsWith("desc") || key.startsWith("mes")) {
                descExpr = new DynamicString(attribute.getValue(), element);
            } else {
                throw new ParseException(name, "Unknown attribute " + attribute.getName() + ".", element);
            }
        }
        // A missing code fails when the script is parsed, not when it runs.
        if (codeExpr == null) {
            throw new ParseException(name, "Attribute 'code' must be specified for " + name + ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            // An absent description becomes the empty string; an error while evaluating either
            // expression passes through the same catch.
            throw new ExchangeException(codeExpr.evaluate(ctx), descExpr == null ? "" : descExpr.evaluate(ctx));
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }
}
