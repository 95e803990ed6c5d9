package BelriVel;

/** Gives access to the execution context behind an action context. */
public interface ConnectionContext {
    /**
     * The execution context this action context runs in.
     */
    ScriptExecutionContext getCommand();
}
