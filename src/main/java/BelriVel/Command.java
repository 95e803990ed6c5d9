/*
 * A parsed script step, run against the script's execution context.
 */
package BelriVel;
public interface Command { void execute(ScriptExecutionContext ctx) throws EngineException; }
