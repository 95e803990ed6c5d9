/*
 * Implements the enum loop keyword. The constructor turns each attribute into a DynamicString, and
 * execute builds the full list of (name, value) pairs before running the body once per pair.
 * During the loop the current item gets _attr, _value and _index and is also published as item
 * "_". The previous values of these and of "_" are put back in a finally block, so nested or
 * failing loops leave the context as they found it.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

/** The enum keyword: runs its body per value, attribute, list entry or number of a range, with _attr, _value and _index on the current item "_". */
public class EnumElement implements Command {

    static final TagNames ENUM_TYPE = new TagNames("enum", "rsb:enum", "api:enum", "arc:enum");

    /**
     * The attributes set on the current item for each pass, saved before the loop and restored
     * afterwards.
     */
    private static final String[] LOOP_ATTRIBUTES = {"_attr", "_value", "_index"};

    protected ElementNode element;
    protected String name;
    DynamicString attrExpr;
    DynamicString itemExpr;
    DynamicString valuesExpr;
    DynamicString rangeExpr;
    DynamicString separatorExpr;

    public EnumElement(ElementNode n) throws ParseException {
        this(n, ENUM_TYPE);
        // Only the public constructor requires a source; the protected one lets subclasses with
        // other keywords skip this check.
        if (attrExpr == null && itemExpr == null && valuesExpr == null && rangeExpr == null) {
            throw new ParseException(name, "Attribute 'attr', 'item', 'values' or 'range' must be specified for " + name + ".", n);
        }
    }

    protected EnumElement(ElementNode n, TagNames keywords) throws ParseException {
        element = n;
        name = keywords.resolveTagName(n);
        Enumeration e = n.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            DynamicString value = new DynamicString(attribute.getValue(), n);
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = value;
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = value;
            } else if (key.equalsIgnoreCase("values")) {
                valuesExpr = value;
            } else if (key.equalsIgnoreCase("range")) {
                rangeExpr = value;
            } else if (key.equalsIgnoreCase("separator")) {
                separatorExpr = value;
            } else {
                throw new ParseException(name, "Unknown attribute " + key + ".", n);
            }
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        DataMap current = ctx.getCurrentItem();
        Vector[] saved = new Vector[LOOP_ATTRIBUTES.length];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = current.getValues(LOOP_ATTRIBUTES[i], false);
        }
        // The old "_" item is kept so the finally block can restore it, or remove "_" when there
        // was none.
        Object savedItem = ctx.items.get("_");
        ctx.items.put("_", current);
        try {
            Vector entries = entries(ctx);
            int index = 0;
            try {
                for (; index < entries.size(); index++) {
                    String[] entry = (String[]) entries.elementAt(index);
                    current.put("_attr", entry[0]);
                    current.put("_value", entry[1]);
                    current.put("_index", String.valueOf(index + 1));
                    try {
                        // The flag tells runIteration which pass is first; a ContinueException
                        // ends only this pass.
                        ContainerElement.runIteration(element, ctx, index == 0);
                    } catch (ContinueException next) {
                        // on to the next value
                    }
                }
            } catch (BreakException stop) {
                // A break leaves the loop before index advances, so it is counted here. A break in
                // the first pass thus still gives index 1, and runLast runs.
                index++;
            }
            // runLast runs only when at least one pass started, so an empty list skips it.
            if (index > 0) {
                ContainerElement.runLast(element, ctx);
            }
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            for (int i = 0; i < saved.length; i++) {
                current.setValues(LOOP_ATTRIBUTES[i], saved[i]);
            }
            if (savedItem == null) {
                ctx.items.remove("_");
            } else {
                ctx.items.put("_", savedItem);
            }
            ctx.leave(this);
        }
    }

    /** The (name, value) pairs to iterate over, taken before the first iteration. */
    private Vector entries(ScriptExecutionContext ctx) throws EngineException {
        Vector entries = new Vector();
        // Sources are tried in the order attr, item, values, range; with attr set, item only names
        // where to look for the attribute.
        if (attrExpr != null) {
            String itemName = itemExpr == null ? null : itemExpr.evaluate(ctx);
            AttributeTarget target = AttributeTarget.find(ctx, itemName, attrExpr.evaluate(ctx));
            if (target.item == null) {
                return entries;
            }
            // A name with * or ? is a pattern and lists every matching attribute with its value; a
            // plain name yields one pair per value of that attribute.
            if (target.name.indexOf('*') >= 0 || target.name.indexOf('?') >= 0) {
                addAttributes(entries, target.item, target.name);
            } else {
                Vector values = target.item.getValues(target.name, false);
                for (int i = 0; values != null && i < values.size(); i++) {
                    entries.add(new String[] {target.name, (String) values.elementAt(i)});
                }
            }
        } else if (itemExpr != null) {
            DataMap item = ctx.getItem(itemExpr.evaluate(ctx));
            if (item != null) {
                addAttributes(entries, item, null);
            }
        } else if (valuesExpr != null) {
            String values = valuesExpr.evaluate(ctx);
            String separator = separatorExpr == null ? "," : separatorExpr.evaluate(ctx);
            // An empty string gives no pairs, while limit -1 keeps empty fields: "a,,b," yields a,
            // empty, b, empty.
            if (values.length() > 0) {
                // The separator is matched literally, not as a regex.
                for (String value : values.split(Pattern.quote(separator), -1)) {
                    entries.add(new String[] {null, value});
                }
            }
        } else {
            addRange(entries, rangeExpr.evaluate(ctx));
        }
        return entries;
    }

    private static void addAttributes(Vector entries, DataMap item, String pattern) {
        Vector names = item.listAttributes(pattern, false);
        for (int i = 0; i < names.size(); i++) {
            String attr = (String) names.elementAt(i);
            entries.add(new String[] {attr, item.getValue(attr)});
        }
    }

    private void addRange(Vector entries, String range) throws ParseException {
        int dots = range.indexOf("..");
        try {
            int from = Integer.parseInt(range.substring(0, dots).trim());
            int to = Integer.parseInt(range.substring(dots + 2).trim());
            // The range runs in either direction and includes both ends: "1..3" gives 1, 2, 3 and
            // "5..3" gives 5, 4, 3.
            int step = from <= to ? 1 : -1;
            for (int i = from; i != to + step; i += step) {
                entries.add(new String[] {null, String.valueOf(i)});
            }
        } catch (RuntimeException e) {
            throw new ParseException(name, "Invalid range " + range + ". Use the form from..to, such as 1..5.", element);
        }
    }
}
