/*
 * Parses the exists keyword's attr and item attributes into dynamic strings when the command is
 * built. Evaluation then tests either whether the named item is present, or whether the addressed
 * attribute holds at least one value.
 */
package BelriVel;

import java.util.Enumeration;

/** The exists keyword: true when the attribute, or with only item the item, exists. */
public class ExistsCommand extends ElseHostCommand {

    static final TagNames KEYWORDS = new TagNames("exists", "rsb:exists", "api:exists", "arc:exists");

    private DynamicString attrExpr;
    private DynamicString itemExpr;

    /**
     * Attribute names are matched ignoring case. Any name other than attr or item fails parsing,
     * and at least one of the two must be present.
     */
    public ExistsCommand(ElementNode n) throws ParseException {
        super(n, KEYWORDS);
        Enumeration e = n.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(attribute.getValue(), n);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(attribute.getValue(), n);
            } else {
                throw unknownAttribute(key);
            }
        }
        if (attrExpr == null && itemExpr == null) {
            throw missingAttribute("'attr' or 'item'");
        }
    }

    @Override
    protected boolean evaluate(ScriptExecutionContext ctx) throws EngineException {
        if (attrExpr == null) {
            // With only item, the result is whether the context holds an item under the evaluated
            // name.
            return ctx.getItem(itemExpr.evaluate(ctx)) != null;
        }
        // itemExpr may be null here and goes through valueOf. AttributeTarget.find decides which
        // item and attribute name the expression addresses, and a missing item counts as not
        // existing.
        AttributeTarget target = AttributeTarget.find(ctx, valueOf(itemExpr, ctx), attrExpr.evaluate(ctx));
        return target.item != null && target.item.countOf(target.name) > 0;
    }
}
