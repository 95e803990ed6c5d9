/*
 * Parses an eval element into three dynamic strings and, at run time, evaluates the expression
 * text and writes the result into an attribute of an item. Construction checks the attributes
 * once; execute resolves them against the running script on each call. Execution is bracketed by
 * ctx.enter and ctx.leave, and ctx.fail is told of an EngineException before it is rethrown.
 */
package BelriVel;

import java.util.Enumeration;

/** The eval keyword: evaluates the expression exp and stores the result in attr. */
public class EvalCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("eval", "rsb:eval", "api:eval", "arc:eval");

    private ElementNode element;
    private String name;
    private DynamicString expExpr;
    private DynamicString attrExpr;
    private DynamicString itemExpr;

    public EvalCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        // Attribute names match case-insensitively, so EXP, Exp and exp are all taken as exp; any
        // other name stops parsing with a ParseException.
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            if (key.equalsIgnoreCase("exp")) {
                expExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(attribute.getValue(), element);
            } else {
                throw new ParseException(name, "Unknown attribute " + key + ".", element);
            }
        }
        // item is optional; without it itemExpr stays null and execute passes a null item name on.
        if (expExpr == null || attrExpr == null) {
            throw new ParseException(name, "Attributes 'exp' and 'attr' must be specified for " + name + ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            // Two stages: the exp string is first expanded against the script context, then the
            // resulting text is parsed and evaluated as an expression with a null context.
            String exp = expExpr.evaluate(ctx);
            String result;
            try {
                result = Expression.parse(exp, 1).evaluate(null);
            } catch (ExpressionException error) {
                throw new ParseException(name, "Failed to eval expression: " + exp + ". Error: " + StringUtil.describe(error), element);
            }
            // The item and attribute names are evaluated only after the expression succeeds, so a
            // failing expression leaves every attribute untouched.
            String itemName = itemExpr == null ? null : itemExpr.evaluate(ctx);
            AttributeTarget target = AttributeTarget.create(ctx, itemName, attrExpr.evaluate(ctx));
            target.item.setValue(target.name, result);
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            // Runs on success and on failure, so every enter is paired with a leave.
            ctx.leave(this);
        }
    }
}
