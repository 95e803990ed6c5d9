/*
 * Parses a split element into expressions for its attributes, then at run time evaluates them and
 * replaces one attribute of a target item with the pieces of a value. Construction checks the
 * attribute names once, so execute can rely on attr and value being present. Execution records the
 * element's line and brackets the work with enter and leave on the context, reporting failures
 * through fail before rethrowing.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.regex.Pattern;

/** The split keyword: splits value at separator (default ",") into the values of attr. */
public class SplitCommand implements Command {

    /**
     * Tag names this command answers to; resolveTagName picks the one the element used, for error
     * messages.
     */
    static final TagNames KEYWORDS = new TagNames("split", "rsb:split", "api:split", "arc:split");

    private ElementNode element;
    private String name;
    private DynamicString attrExpr;
    private DynamicString itemExpr;
    private DynamicString valueExpr;
    private DynamicString separatorExpr;

    public SplitCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("value")) {
                valueExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("separator")) {
                separatorExpr = new DynamicString(attribute.getValue(), element);
            } else {
                // Any attribute other than attr, item, value or separator stops parsing.
                throw new ParseException(name, "Unknown attribute " + key + ".", element);
            }
        }
        // item and separator are optional; execute falls back to no item and to a comma.
        if (attrExpr == null || valueExpr == null) {
            throw new ParseException(name, "Attributes 'attr' and 'value' must be specified for " + name + ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            String itemName = itemExpr == null ? null : itemExpr.evaluate(ctx);
            AttributeTarget target = AttributeTarget.create(ctx, itemName, attrExpr.evaluate(ctx));
            // A trailing # on the attribute name is dropped, so "list#" and "list" write the same
            // attribute.
            String attr = target.name.endsWith("#") ? target.name.substring(0, target.name.length() - 1) : target.name;
            String separator = separatorExpr == null ? "," : separatorExpr.evaluate(ctx);
            String value = valueExpr.evaluate(ctx);
            // Old values are removed first, so the attribute ends up holding only the new pieces,
            // or nothing when value is empty.
            target.item.remove(attr);
            if (value.length() > 0) {
                // Pattern.quote makes the separator literal, and limit -1 keeps empty pieces:
                // "a,,b," gives "a", "", "b", "".
                for (String part : value.split(Pattern.quote(separator), -1)) {
                    target.item.add(attr, part);
                }
            }
        } catch (EngineException e) {
            // The failure is reported to the context and then rethrown; finally still runs leave.
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }
}
