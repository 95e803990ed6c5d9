package BelriVel;

/** The scope keyword: a block run under its catch and finally handlers. */
public class ExpressionRules extends ContainerElement {

    static final SchemeEndpoints EXPRESSION_TYPE = new SchemeEndpoints("scope", "rsb:scope", "api:scope", "arc:scope");
    static final SchemeEndpoints DEFINITION = EXPRESSION_TYPE;

    public ExpressionRules(ElementNode n) throws ParseException {
        super(n, EXPRESSION_TYPE);
    }
}
