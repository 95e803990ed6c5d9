/*
 * Reads a case element of select, which takes only a required value attribute. matches compares
 * the evaluated value with the selected value by exact, case-sensitive String.equals, so "A" does
 * not match "a". Running the body is left to DefaultCaseCommand.runBody.
 */
package BelriVel;

import java.util.Enumeration;

/** The case keyword of select: its body runs when value equals the selected value. */
public class CaseCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("case", "rsb:case", "api:case", "arc:case");

    private ElementNode element;
    private DynamicString valueExpr;

    public CaseCommand(ElementNode n) throws ParseException {
        element = n;
        // The resolved tag name labels the parse errors below.
        String name = DefaultCaseCommand.resolveInSelect(n, KEYWORDS);
        Enumeration e = n.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            if (attribute.getName().equalsIgnoreCase("value")) {
                valueExpr = new DynamicString(attribute.getValue(), n);
            } else {
                throw new ParseException(name, "Unknown attribute " + attribute.getName() + ".", n);
            }
        }
        if (valueExpr == null) {
            throw new ParseException(name, "Attribute 'value' must be specified for " + name + ".", n);
        }
    }

    public boolean matches(String v, ScriptExecutionContext c) throws ServiceException {
        // The expression is evaluated anew on each call, so it can depend on the current context.
        return valueExpr.evaluate(c).equals(v);
    }

    @Override
    public void execute(ScriptExecutionContext c) throws ServiceException {
        DefaultCaseCommand.runBody(this, element, c);
    }
}
