package BelriVel;

/**
 * The result of a copy of rows into a table of a target database.
 */
public class ExecutionResult extends ExecResult {
}
