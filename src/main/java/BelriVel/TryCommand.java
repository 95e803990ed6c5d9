package BelriVel;

/** The try keyword: runs its body under its catch and finally handlers. */
public class TryCommand extends ContainerElement {

    static final TagNames KEYWORDS = new TagNames("try", "rsb:try", "api:try", "arc:try");

    public TryCommand(ElementNode n) throws ParseException {
        // Passes its keyword spellings on to the container element.
        super(n, KEYWORDS);
    }
}
