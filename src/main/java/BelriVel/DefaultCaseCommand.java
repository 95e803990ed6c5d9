package BelriVel;

/** The default keyword of select: the body run when no case matches. */
public class DefaultCaseCommand implements Command {

    private ElementNode element;

    public DefaultCaseCommand(ElementNode n) throws ParseException {
        element = n;
        // The keywords come from DefaultCommand, the class CommandFactory uses.
        String name = resolveInSelect(n, DefaultCommand.KEYWORDS);
        if (n.attributes != null && n.attributes.size() != 0) {
            throw new ParseException(name, name + " should not have any attributes.", n);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws ServiceException {
        runBody(this, element, ctx);
    }

    /** Builds the parent first, so that select sees the case or default, and checks that the parent is a select. */
    static String resolveInSelect(ElementNode n, TagNames keywords) throws ParseException {
        String name = keywords.resolveTagName(n);
        // The parent's command is read just below, so it is built first.
        CommandFactory.createCommand(n.getParent());
        if (!(n.getParent().command instanceof SelectElement)) {
            throw new ParseException(name, name + " can only be within " + TagNames.qualify(name, "select") + ".", n);
        }
        return name;
    }

    /** Runs a case or default body; an error that is not a ServiceException is wrapped, keeping its code. */
    static void runBody(Command self, ElementNode element, ScriptExecutionContext ctx) throws ServiceException {
        ctx.setLine(element.line);
        ctx.enter(self);
        try {
            ContainerElement.runChildren(element, ctx);
        } catch (ServiceException e) {
            // A ServiceException passes on unchanged.
            ctx.fail(self, e);
            throw e;
        } catch (EngineException e) {
            ctx.fail(self, e);
            // The code and message are kept, and the original error becomes the cause.
            throw new ServiceException(e.getCode(), e.getMessage(), e);
        } finally {
            ctx.leave(self);
        }
    }
}
