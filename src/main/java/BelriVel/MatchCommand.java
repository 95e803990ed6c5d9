/*
 * Parses a match tag into an attribute reference, an optional item, a pattern and a mode, and acts
 * as the condition of an ElseHostCommand. On each evaluate it looks the attribute value up again
 * and tests it against the pattern, which is also evaluated again.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** The match keyword: true when the whole attribute value matches pattern, a glob (default) or, with type=regex, a regex. */
public class MatchCommand extends ElseHostCommand {

    static final TagNames KEYWORDS = new TagNames("match", "rsb:match", "api:match", "arc:match");

    private DynamicString attrExpr;
    private DynamicString itemExpr;
    private DynamicString patternExpr;
    private boolean regex;

    /**
     * type accepts only glob or regex, ignoring case, and glob applies when the attribute is
     * absent. attr and pattern are both required.
     */
    public MatchCommand(ElementNode n) throws ParseException {
        super(n, KEYWORDS);
        Enumeration e = n.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            String value = attribute.getValue();
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(value, n);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(value, n);
            } else if (key.equalsIgnoreCase("pattern")) {
                patternExpr = new DynamicString(value, n);
            } else if (key.equalsIgnoreCase("type")) {
                if (value.equalsIgnoreCase("regex")) {
                    regex = true;
                } else if (!value.equalsIgnoreCase("glob")) {
                    throw new ParseException(name, "Unknown match type " + value + ". Use glob or regex.", n);
                }
            } else {
                throw unknownAttribute(key);
            }
        }
        if (attrExpr == null || patternExpr == null) {
            throw missingAttribute("'attr' and 'pattern'");
        }
    }

    @Override
    protected boolean evaluate(ScriptExecutionContext ctx) throws EngineException {
        AttributeTarget target = AttributeTarget.find(ctx, valueOf(itemExpr, ctx), attrExpr.evaluate(ctx));
        String value = target.item == null ? null : target.item.getValue(target.name);
        String pattern = patternExpr.evaluate(ctx);
        // A missing item or attribute makes the condition false rather than an error. The pattern
        // has already been evaluated by this point.
        if (value == null) {
            return false;
        }
        if (!regex) {
            return WildcardMatcher.matches(value, pattern);
        }
        try {
            // The pattern is compiled on every evaluation because it is a dynamic string.
            // matches() needs the whole value to match, so "ab" fails on "abc". A bad regex
            // surfaces as a ParseException carrying the syntax description.
            return Pattern.compile(pattern).matcher(value).matches();
        } catch (PatternSyntaxException e) {
            throw new ParseException(name, "Invalid regular expression " + pattern + ". " + e.getDescription(), element);
        }
    }
}
