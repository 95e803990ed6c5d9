package BelriVel;

/** The scope keyword: a block run under its catch and finally handlers. */
public class ScopeElement extends ContainerElement {

    static final TagNames SCOPE_TYPE = new TagNames("scope", "rsb:scope", "api:scope", "arc:scope");
    /**
     * Both names refer to one tag set of four spellings.
     */
    static final TagNames DEFINITION = SCOPE_TYPE;

    public ScopeElement(ElementNode n) throws ParseException {
        super(n, SCOPE_TYPE);
    }
}
