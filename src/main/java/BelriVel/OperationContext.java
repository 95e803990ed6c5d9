package BelriVel;

/** The ActionContext that RsbOperation gives an operation: its rows go to the RsbOperation. */
public class OperationContext extends ActionContextImpl {

    /**
     * Input, output and handler go straight to ActionContextImpl.
     */
    public OperationContext(ScriptExecutionContext c, RsbItem in, RsbItem out, RsbItem scope, OutputHandler h) {
        super(c, in, out, h);
    }
}
