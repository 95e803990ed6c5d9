/*
 * Parses an unset element into attr and item expressions, then on each run evaluates them, finds
 * the target through AttributeTarget and removes the named attribute from the target's item.
 */
package BelriVel;

import java.util.Enumeration;

/** The unset keyword: removes an attribute, or with only item all the attributes of the item. */
public class UnsetCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("unset", "rsb:unset", "api:unset", "arc:unset");

    private ElementNode element;
    private String name;
    private DynamicString attrExpr;
    private DynamicString itemExpr;

    public UnsetCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            // Names are compared ignoring case, and the error message keeps the name as written.
            String key = attribute.getName();
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(attribute.getValue(), element);
            } else {
                throw new ParseException(name, "Unknown attribute " + key + ".", element);
            }
        }
        // Either attribute alone is enough; with both absent, parsing fails.
        if (attrExpr == null && itemExpr == null) {
            throw new ParseException(name, "Attribute 'attr' or 'item' must be specified for " + name + ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            String itemName = itemExpr == null ? null : itemExpr.evaluate(ctx);
            // Without attr the name passed is "*", and without item the item name passed is null.
            AttributeTarget target = AttributeTarget.find(ctx, itemName, attrExpr == null ? "*" : attrExpr.evaluate(ctx));
            // When the target has no item, nothing is removed and no error is raised.
            if (target.item != null) {
                target.item.remove(target.name);
            }
        } catch (EngineException e) {
            // The failure is reported to the context before it is rethrown, and leave runs in
            // every case.
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }
}
