package BelriVel;

/** The scope keyword: a block run under its catch and finally handlers. */
public class ScopeElement extends ContainerElement {

    static final SchemeEndpoints SCOPE_TYPE = new SchemeEndpoints("scope", "rsb:scope", "api:scope", "arc:scope");
    static final SchemeEndpoints DEFINITION = SCOPE_TYPE;

    public ScopeElement(ElementNode n) throws ParseException {
        super(n, SCOPE_TYPE);
    }
}
