/*
 * Script command that takes a value and runs the child case commands that match it, falling back
 * to a default case. The constructor accepts exactly one of the value or attr attributes and
 * rejects any other attribute. visit takes the default case out of the children so it is never
 * tried as a case. execute runs every matching case, not just the first, and runs the default only
 * when none matched.
 */
package BelriVel;

import java.util.Enumeration;

/**
 * Class representing a Select and case statements.
 */
public class SelectElement implements ChildElementVisitor, Command {

    /**
     * Tag spellings this command answers to; the one found on the node becomes its name in error
     * messages.
     */
    static final TagNames selectTokens =
        new TagNames("select", "rsb:select", "api:select", "arc:select", "switch");

    private DynamicString valueExpr;
    private DynamicString attrExpr;
    private DefaultCaseCommand defaultCase;
    private ElementNode element;
    private String name = null;

    /**
     * Parses the attributes: value sets a direct expression, attr sets an item-attribute
     * reference, and any other attribute throws. Having both or neither also throws.
     */
    public SelectElement(ElementNode node) throws ParseException {
        element = node;
        name = selectTokens.resolveTagName(element);

        int count = 0;
        for (Enumeration e = element.attributes.elements(); e.hasMoreElements();) {
            Attribute attribute = (Attribute)e.nextElement();
            String key = attribute.getName();
            String value = attribute.getValue();

            if (key.equalsIgnoreCase("value")) {
                valueExpr = new DynamicString(value, element);
            } else if (key.equalsIgnoreCase("attr")){
                attrExpr = new DynamicString(value, element);
            } else {
                throw new ParseException(getName(),
                    "Unknown attribute " + key + ".", element);
            }
            count++;
        }

        if ((valueExpr == null) && (attrExpr == null)) {
            throw new ParseException(getName(),
                "The parameter value OR attr must be specified for " + getName() +
                ".", element);
        }

        if ((valueExpr != null) && (attrExpr != null)) {
            throw new ParseException(getName(),
                "Both value OR attr cannot be specified for " + getName() +
                ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx)
        throws ServiceException {
        boolean matchFound = false;

        ctx.setLocation(element.line);
        ctx.enter(this);
        String value = null;
        try {
            value = resolveValue(this, ctx);
            // try case
            try {
                // A null value skips every case, so only the default can run.
                if (value != null) {
                    Enumeration e = element.getChildren().elements();
                    while (e.hasMoreElements()) {
                        ElementNode node = (ElementNode)e.nextElement();

                        if (node.command instanceof CaseCommand) {
                            CaseCommand caseCommand = (CaseCommand)node.command;
                            // Each matching case runs in child order. A ContinueException from one
                            // is swallowed and the loop moves on to the next child.
                            if (caseCommand.matches(value, ctx)) {
                                matchFound = true;
                                try {
                                    caseCommand.execute(ctx);
                                } catch (ContinueException ignored) {
                                    // ignore & consume
                                }
                            }
                        }
                    }
                }
                // otherwise default
                if (!matchFound && (defaultCase != null)) {
                    defaultCase.execute(ctx);
                }
            } catch (BreakException ignored) {
                // ignore & consume
            }

        } catch (ServiceException f) {
            // The error is reported with this command as its source and then rethrown; exit in
            // finally runs on every path.
            ctx.reportError(this, f);
            throw f;
        } finally {
            ctx.exit(this);
        }
    }

    /**
     * With attr, "row.name" reads attribute "name" of item "row". Without a dot, firstDot is -1,
     * so substring(0) passes the whole text to the current item.
     */
    public static String resolveValue(SelectElement selectElem, ScriptExecutionContext ctx) throws ServiceException {
        String value = null;

        if (selectElem.valueExpr != null) {
            value = selectElem.valueExpr.evaluate(ctx);
        } else {
            String attr = selectElem.attrExpr.evaluate(ctx);
            int firstDot = attr.indexOf('.');
            if (firstDot != -1) {
                value = ctx.getItem(attr.substring(0, firstDot))
                    .getAttribute(attr.substring(firstDot + 1));
            } else {
                value = ctx.getCurrentItem()
                    .getAttribute(attr.substring(firstDot + 1));
            }
        }
        return value;
    }

    @Override
    public void visit(ElementNode node) {
        // The default case is detached from the children and kept separately; if there are
        // several, the last one visited wins.
        if (node.command instanceof DefaultCaseCommand) {
            element.removeChild(node);
            defaultCase = (DefaultCaseCommand)node.command;
        }
    }

    public String getName() {
        return name;
    }
}
