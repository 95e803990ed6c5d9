/*
 * Compares one attribute of an item with an expected value. The constructor parses attr, item,
 * value and case into expressions, evaluate resolves them at run time, and ElseHostCommand runs
 * the body or the else branch.
 */
package BelriVel;

import java.util.Enumeration;

/** The equals keyword: true when the attribute's value equals value (case=ignore compares without case). */
public class EqualsCommand extends ElseHostCommand {

    static final TagNames KEYWORDS = new TagNames("equals", "rsb:equals", "api:equals", "arc:equals");

    private DynamicString attrExpr;
    private DynamicString itemExpr;
    private DynamicString valueExpr;
    private boolean ignoreCase;

    public EqualsCommand(ElementNode n) throws ParseException {
        this(n, KEYWORDS);
    }

    protected EqualsCommand(ElementNode n, TagNames keywords) throws ParseException {
        super(n, keywords);
        Enumeration e = n.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(attribute.getValue(), n);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(attribute.getValue(), n);
            } else if (key.equalsIgnoreCase("value")) {
                valueExpr = new DynamicString(attribute.getValue(), n);
            } else if (key.equalsIgnoreCase("case")) {
                // Any case value other than ignore, in any letter case, keeps the comparison
                // exact.
                ignoreCase = "ignore".equalsIgnoreCase(attribute.getValue());
            } else {
                throw unknownAttribute(key);
            }
        }
        // attr and value are both required, whatever order they appear in.
        if (attrExpr == null || valueExpr == null) {
            throw missingAttribute("'attr' and 'value'");
        }
    }

    @Override
    protected boolean evaluate(ScriptExecutionContext ctx) throws EngineException {
        // item is optional: when it is absent, valueOf gives null and AttributeTarget.find is
        // called with a null item name.
        AttributeTarget target = AttributeTarget.find(ctx, valueOf(itemExpr, ctx), attrExpr.evaluate(ctx));
        String actual = target.item == null ? null : target.item.getValue(target.name);
        String expected = valueExpr.evaluate(ctx);
        // A missing item or attribute is always false, even when the expected value is empty.
        if (actual == null) {
            return false;
        }
        return ignoreCase ? actual.equalsIgnoreCase(expected) : actual.equals(expected);
    }
}
