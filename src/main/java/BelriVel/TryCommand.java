package BelriVel;

/** The try keyword: runs its body under its catch and finally handlers. */
public class TryCommand extends ContainerElement {

    static final SchemeEndpoints KEYWORDS = new SchemeEndpoints("try", "rsb:try", "api:try", "arc:try");

    public TryCommand(ElementNode n) throws ParseException {
        super(n, KEYWORDS);
    }
}
