/*
 * Parses a set keyword when the script loads and performs the assignment when it runs. The
 * constructor accepts only the attr, item and value attributes, rejects any other, and requires
 * attr. execute evaluates item and attr, then resolves the target with AttributeTarget.create, so
 * a named item that does not exist yet is created. It then stores the evaluated value there. enter
 * and leave bracket every run, and a failure is reported to the context before it propagates.
 */
package BelriVel;

import java.util.Enumeration;

/** The set keyword: sets an attribute to value, or to the element text when there is no value; "x#" appends. */
public class AssignCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("set", "rsb:set", "api:set", "arc:set");

    private ElementNode element;
    private String name;
    private DynamicString attrExpr;
    private DynamicString itemExpr;
    private DynamicString valueExpr;

    public AssignCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        Enumeration e = element.attributes.elements();
        // Attribute names are matched case-insensitively, and the first unknown name stops parsing
        // with its name in the message.
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("value")) {
                valueExpr = new DynamicString(attribute.getValue(), element);
            } else {
                throw new ParseException(name, "Unknown attribute " + key + ".", element);
            }
        }
        // attr is checked after the loop, so the attributes may appear in any order.
        if (attrExpr == null) {
            throw new ParseException(name, "Attribute 'attr' must be specified for " + name + ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            // Without a value attribute, the element's text becomes the value expression. It is
            // built on the first run and kept for later runs.
            if (valueExpr == null) {
                valueExpr = new DynamicString(element.text.toString(), element);
            }
            String itemName = itemExpr == null ? null : itemExpr.evaluate(ctx);
            // An item attribute takes precedence. Otherwise a dotted attr such as "row.x" names
            // item "row", created if absent, and attribute "x".
            AttributeTarget target = AttributeTarget.create(ctx, itemName, attrExpr.evaluate(ctx));
            target.item.setValue(target.name, valueExpr.evaluate(ctx));
        } catch (EngineException e) {
            // The failure is recorded against this command before it is rethrown.
            ctx.fail(this, e);
            throw e;
        } finally {
            // leave runs in finally so enter and leave stay paired on every path.
            ctx.leave(this);
        }
    }
}
