package BelriVel;

/** The script keyword, the root of every parsed script: runs its body; return ends it normally. */
public class ScriptCommand extends ContainerElement implements OperationSource {

    public static final TagNames KEYWORDS = new TagNames("script", "rsb:script", "api:script", "arc:script");

    public ScriptCommand(ElementNode n) throws ParseException {
        super(n, KEYWORDS);
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        // StopException comes from return, or from finish in info mode; it ends the script without
        // error. Other exceptions propagate.
        try {
            super.execute(ctx);
        } catch (StopException stop) {
            // return ends the script
        }
    }

    @Override
    public ProcedureCommand getProcedure() {
        // The root script has no procedure.
        return null;
    }
}
