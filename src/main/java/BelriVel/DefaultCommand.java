package BelriVel;

/** The default keyword under the name CommandFactory uses. */
public class DefaultCommand extends DefaultCaseCommand {

    static final SchemeEndpoints KEYWORDS = new SchemeEndpoints("default", "rsb:default", "api:default", "arc:default");

    public DefaultCommand(ElementNode n) throws ParseException {
        super(n);
    }
}
