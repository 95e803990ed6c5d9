/*
 * Receives text as a data map while a script runs.
 */
package BelriVel;
public interface TextReceiver { void appendText(ScriptExecutionContext ctx, DataMap text) throws EngineException; }
