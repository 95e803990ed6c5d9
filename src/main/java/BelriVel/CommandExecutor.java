package BelriVel;

/**
 * Writes the rows of a plan into a table of a target database.
 */
public interface CommandExecutor {
    ExecResult execute(Plan plan, TableReference table, ExecOptions options) throws Exception;
}
