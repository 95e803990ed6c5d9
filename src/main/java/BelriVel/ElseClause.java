/*
 * Implements an else tag whose label is one of four accepted tag spellings. The constructor builds
 * the parent element's command first. It then rejects the tag unless that command is an IfTag,
 * ElseHostCommand, CallElement or ElseHostTag, and it rejects any attributes. execute records the
 * line and enters the context. It runs each child element's command in order, skipping children
 * with none, and always leaves the context.
 */
package BelriVel;

import java.util.Enumeration;

public class ElseClause implements Command {

    final static TagNames ELSE_KEYWORD = new TagNames("else", "rsb:else", "api:else", "arc:else");

    private String label = null;
    private ElementNode element;

    public ElseClause(ElementNode element) throws ParseException {
        this.element = element;

        this.label = ELSE_KEYWORD.resolveTagName(element);
        // The parent's command must exist before its type can be tested on the next line.
        CommandFactory.createCommand(this.element.getParent());

        if (!(this.element.getParent().command instanceof IfTag) && !(this.element.getParent().command instanceof ElseHostCommand) && !(this.element.getParent().command instanceof CallElement) && !(this.element.getParent().command instanceof ElseHostTag)) {
            throw new ParseException(getLabel(), getLabel() + " can not be used here.", this.element);
        }

        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ParseException(getLabel(), getLabel() + " should not have any attributes.", this.element);
        }


    }

    @Override
    public void execute(ScriptExecutionContext ec) throws EngineException {
        ec.setLine(this.element.line);
        ec.enter(this);
        try {
            Enumeration e = this.element.getChildren().elements();
            while (e.hasMoreElements()) {
                Command c = (Command) ((ElementNode) e.nextElement()).command;
                if (c != null) {
                    c.execute(ec);
                }

            }
        } catch (EngineException e) {
            // Errors are first reported to the context, then rethrown unchanged to the caller.
            ec.handleError(this, e);
            throw e;

        } finally {
            ec.leave(this);
        }
    }

    public String getLabel() {
        return this.label;
    }
}
