/*
 * Builds a print command from an element that must have no attributes and writes its evaluated
 * body text when run. Body text can keep growing through appendText; it is compiled into a
 * DynamicString on the first execute and reused until more text arrives. Each run is bracketed by
 * the context's enter and leave, and failures are reported through ctx.fail before being rethrown.
 */
package BelriVel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The print keyword the parser builds for script text: writes the evaluated text to the output stream, if any. */
public class PrintCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("print", "rsb:print", "api:print", "arc:print");

    private ElementNode element;
    private String name;
    private DynamicString text;

    public PrintCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        // A null or empty attribute map is accepted; any attribute rejects the element at parse
        // time.
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ParseException(name, name + " should not have any attributes.", element);
        }
    }

    public void appendText(String s) {
        element.text.append(s);
        // Clearing the cached DynamicString makes the next execute recompile the full text,
        // appended part included.
        text = null;
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        OutputStream out = ctx.getOutputStream();
        // Without an output stream nothing is evaluated, and the line, enter and leave steps are
        // skipped.
        if (out == null) {
            return;
        }
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            if (text == null) {
                // Compiled once and kept, so later runs only evaluate.
                text = new DynamicString(element.text.toString(), element);
            }
            out.write(text.evaluate(ctx).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The I/O failure is wrapped in a ParseException tied to the element, so it carries
            // the element's line.
            ParseException error = new ParseException(name, "Unable to write to the output stream. " + e.getMessage(), element);
            ctx.fail(this, error);
            throw error;
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }
}
