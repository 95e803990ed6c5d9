/*
 * Accepts the comment tag under any of four names and runs as a no-op.
 */
package BelriVel;

/** The comment keyword: its body is not run. */
public class CommentCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("comment", "rsb:comment", "api:comment", "arc:comment");

    public CommentCommand(ElementNode element) throws ParseException {
        String name = KEYWORDS.resolveTagName(element);
        // Rejects any attribute; the error names the tag as written in the script.
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ParseException(name, name + " should not have any attributes.", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) {
    }
}
