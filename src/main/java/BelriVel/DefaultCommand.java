package BelriVel;

/** The default keyword under the name CommandFactory uses. */
public class DefaultCommand extends DefaultCaseCommand {

    static final TagNames KEYWORDS = new TagNames("default", "rsb:default", "api:default", "arc:default");

    /**
     * All parsing and running happens in DefaultCaseCommand.
     */
    public DefaultCommand(ElementNode n) throws ParseException {
        super(n);
    }
}
