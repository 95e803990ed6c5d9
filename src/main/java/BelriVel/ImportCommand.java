/*
 * Runs another script file's body inline, in the caller's own context, so it shares the caller's
 * state. The file attribute is parsed once, and each run evaluates it, resolves it against the
 * calling script's directory and visits the body.
 */
package BelriVel;

/** The import keyword: runs a script file inline, in the same context. */
public class ImportCommand implements Command {

    static final TagNames KEYWORDS = new TagNames("import", "rsb:import", "api:import", "arc:import");

    private ElementNode element;
    private DynamicString fileExpr;

    public ImportCommand(ElementNode element) throws ParseException {
        this.element = element;
        fileExpr = IncludeCommand.fileAttribute(element, KEYWORDS.resolveTagName(element));
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            new ResourceLocator(ctx, IncludeCommand.resolvePath(element, fileExpr.evaluate(ctx))).body.visit(ctx);
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } catch (ProviderException e) {
            EngineException error = new ExchangeException(e.getCode(), e.getMessage(), e);
            ctx.fail(this, error);
            throw error;
        } finally {
            ctx.leave(this);
        }
    }
}
