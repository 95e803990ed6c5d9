package BelriVel;

/**
 * Writes the rows of a plan into a table of a target database, one statement per row.
 */
public interface StatementExecutor extends CommandExecutor {
}
