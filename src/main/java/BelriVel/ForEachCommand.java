package BelriVel;

/** The foreach keyword: runs its body once per value attr#N of an attribute, as enum attr does. */
public class ForEachCommand extends EnumElement {

    static final TagNames KEYWORDS = new TagNames("foreach", "rsb:foreach", "api:foreach", "arc:foreach");

    public ForEachCommand(ElementNode n) throws ParseException {
        super(n, KEYWORDS);
        // Foreach only iterates an attribute's values, so attr is required and values or range are
        // refused.
        if (attrExpr == null || valuesExpr != null || rangeExpr != null) {
            throw new ParseException(name, "Attribute 'attr' must be specified for " + name + ", without 'values' or 'range'.", n);
        }
    }
}
