/*
 * Implements the notequals keyword under any of its four tag names by running the equals
 * comparison it inherits and negating the result.
 */
package BelriVel;

/** The notequals keyword: the negation of equals. */
public class NotEqualsCondition extends EqualsCommand {

    static final TagNames NOTEQUALS_TYPE = new TagNames("notequals", "rsb:notequals", "api:notequals", "arc:notequals");

    public NotEqualsCondition(ElementNode n) throws ParseException {
        super(n, NOTEQUALS_TYPE);
    }

    @Override
    protected boolean evaluate(ScriptExecutionContext ctx) throws EngineException {
        return !super.evaluate(ctx);
    }
}
