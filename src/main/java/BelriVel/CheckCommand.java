/*
 * Reads a check element: attr is required, item optional, and any other attribute fails the parse.
 * evaluate finds the named attribute, in the given item if any, and is true only when that item
 * exists and the value is non-empty.
 */
package BelriVel;

import java.util.Enumeration;

/** The check keyword: true when the attribute exists and is not empty. */
public class CheckCommand extends ElseHostCommand {

    static final TagNames KEYWORDS = new TagNames("check", "rsb:check", "api:check", "arc:check");

    private DynamicString attrExpr;
    private DynamicString itemExpr;

    public CheckCommand(ElementNode n) throws ParseException {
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
        if (attrExpr == null) {
            throw missingAttribute("'attr'");
        }
    }

    @Override
    protected boolean evaluate(ScriptExecutionContext ctx) throws EngineException {
        // A missing item and an empty value both give false; only a found, non-empty value gives
        // true.
        AttributeTarget target = AttributeTarget.find(ctx, valueOf(itemExpr, ctx), attrExpr.evaluate(ctx));
        return target.item != null && !StringUtil.isEmpty(target.item.getValue(target.name));
    }
}
