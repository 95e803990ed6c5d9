/*
 * Runs the map keyword of a script. The constructor reads the from, to and map attributes once.
 * Each call to execute then picks the source and target items in the execution context and copies
 * either every attribute or only the entries that mapEntry resolves.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.Vector;

/** The map keyword: copies attributes from one item to another, renamed by map="dst=src;..." where "*" carries a name part. */
public class MapCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("map", "rsb:map", "api:map", "arc:map");

    private ElementNode element;
    private String name;
    private DynamicString fromExpr;
    private DynamicString toExpr;
    private DynamicString mapExpr;

    /**
     * Attribute names are compared ignoring case, and any other name stops parsing with a
     * ParseException. At least one of the three attributes must be present, so a bare map tag is
     * rejected at parse time.
     */
    public MapCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            if (key.equalsIgnoreCase("from")) {
                fromExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("to")) {
                toExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("map")) {
                mapExpr = new DynamicString(attribute.getValue(), element);
            } else {
                throw new ParseException(name, "Unknown attribute " + key + ".", element);
            }
        }
        if (fromExpr == null && toExpr == null && mapExpr == null) {
            throw new ParseException(name, "Attribute 'from', 'to' or 'map' must be specified for " + name + ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        // enter and leave bracket the run, with leave in finally so it also happens on failure. A
        // failure is reported through fail first and then rethrown unchanged.
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            // Without from, the source is the current item. A from that names no existing item
            // raises an error instead of copying nothing.
            DataMap from = ctx.getCurrentItem();
            if (fromExpr != null) {
                String fromName = fromExpr.evaluate(ctx);
                from = ctx.getItem(fromName);
                if (from == null) {
                    throw new ParseException(name, "Item " + fromName + " used as the source item does not exist.", element);
                }
            }
            DataMap to = toExpr == null ? ctx.getCurrentItem() : ctx.getOrCreateMap(toExpr.evaluate(ctx));
            if (mapExpr == null) {
                to.putAll(from);
            } else {
                // Entries may be separated by ';' or ','. Blank entries, such as one left by a
                // trailing separator, are skipped.
                for (String entry : mapExpr.evaluate(ctx).split("[;,]")) {
                    if (entry.trim().length() > 0) {
                        mapEntry(from, to, entry.trim());
                    }
                }
            }
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }

    private static void mapEntry(DataMap from, DataMap to, String entry) {
        int eq = entry.indexOf('=');
        String dst = eq < 0 ? entry : entry.substring(0, eq).trim();
        String src = eq < 0 ? entry : entry.substring(eq + 1).trim();
        int star = src.indexOf('*');
        if (star < 0) {
            Vector values = from.getValues(src, false);
            if (values != null) {
                to.setValues(dst, values);
            }
            return;
        }
        // tail counts the characters after the '*'. The matched part is what remains of a found
        // name after cutting star characters from the front and tail from the back. For src
        // "addr_*_x" (star 5, tail 2) and found "addr_home_x", part is substring(5, 9) = "home",
        // and dst "a_*" becomes "a_home".
        int tail = src.length() - star - 1;
        Vector names = from.listAttributes(src, false);
        for (int i = 0; i < names.size(); i++) {
            String found = (String) names.elementAt(i);
            String part = found.substring(Math.min(star, found.length()), Math.max(star, found.length() - tail));
            to.setValues(dst.replace("*", part), from.getValues(found, false));
        }
    }
}
