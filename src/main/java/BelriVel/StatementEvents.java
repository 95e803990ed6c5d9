/*
 * Static hooks called around the statements of a write: begin turns auto-commit off, end commits
 * and fail rolls back, each only when the caller asks for a transaction and the context's
 * blocked-commands setting is enabled. The before, after and on-error methods are aliases of these
 * three, and restore sets auto-commit to a value the caller passes. Messages go through a WriteLog
 * that may be null, in which case nothing is logged.
 */
package BelriVel;

/**
 * The steps around the statements of a write into a target database: a transaction when the target runs writes
 * in transactions (its session option enabled), logged; the table dropped; columns found by name.
 */
public class StatementEvents {

    public static void begin(ExecutionContext context, boolean transaction, Object tag, WriteLog logger) throws Exception {
        // Without both conditions nothing happens and the connection keeps its current auto-commit
        // mode.
        if (transaction && context.getBlockedCommands().enabled) {
            context.setAutoCommit(false);
            log(logger, 3, "Started transaction");
        }
    }

    public static void beforeExecute(ExecutionContext context, boolean transaction, Object tag, WriteLog logger) throws Exception {
        begin(context, transaction, tag, logger);
    }

    public static void beforeStatement(ExecutionContext context, boolean transaction, Object tag, WriteLog logger) throws Exception {
        begin(context, transaction, tag, logger);
    }

    public static void end(ExecutionContext context, boolean transaction, Object tag, WriteLog logger) throws Exception {
        if (transaction && context.getBlockedCommands().enabled) {
            // Commits the work begun by begin but leaves auto-commit off; putting it back is left
            // to restore.
            context.commit();
            log(logger, 3, "Ended transaction");
        }
    }

    public static void afterExecute(ExecutionContext context, boolean transaction, Object tag, WriteLog logger) throws Exception {
        end(context, transaction, tag, logger);
    }

    public static void afterStatement(ExecutionContext context, boolean transaction, Object tag, WriteLog logger) throws Exception {
        end(context, transaction, tag, logger);
    }

    public static void fail(ExecutionContext context, boolean transaction, Object tag, WriteLog logger, Exception e) throws Exception {
        // Rolls back only under the same two conditions, but the error is logged in every case.
        if (transaction && context.getBlockedCommands().enabled)
            context.rollback();
        log(logger, 1, OsUtils.describe(e));
    }

    public static void onExecuteError(ExecutionContext context, boolean transaction, Object tag, WriteLog logger, Exception e) throws Exception {
        fail(context, transaction, tag, logger, e);
    }

    public static void onStatementError(ExecutionContext context, boolean transaction, Object tag, WriteLog logger, Exception e) throws Exception {
        fail(context, transaction, tag, logger, e);
    }

    public static void restore(ExecutionContext context, boolean autoCommit) throws Exception {
        // Sets auto-commit to the given value, so a mode saved before begin can be put back after
        // end or fail.
        context.setAutoCommit(autoCommit);
    }

    public static void restoreAutoCommit(ExecutionContext context, boolean autoCommit) throws Exception {
        restore(context, autoCommit);
    }

    public static void dropTable(ExecutionContext context, Query table) throws Exception {
        // The drop is expressed as a table definition that only names the table, run as a native
        // query of unknown kind; the log line is written only if execute returns without throwing.
        TableDefinition drop = new TableDefinition(null);
        drop.setTable(table);
        context.execute(new ExecuteRequest(new NativeQuery(null, drop, StatementKind.UNKNOWN), 1), null, 0);
        log(context.getLog(), 3, ErrorMessageCatalog.format("Executed query: DROP TABLE [{0}].", table.getName()));
    }

    /** The index of the column of that name, or -1. */
    public static int findColumn(ColumnInfo[] columns, String name, int matchMode) {
        // Names compare ignoring case and the first match wins.
        for (int i = 0; i < columns.length; i++)
            if (columns[i].getName().equalsIgnoreCase(name))
                return i;
        return -1;
    }

    public static void notifyTable(DbConnection connection, TableReference table) {
        // The connection must be an ExecutionContext, since its log is reached through that cast.
        log(((ExecutionContext) connection).getLog(), 3, "Writing into the table " + table.getName());
    }

    public static void notifyColumns(DbConnection connection, TableReference table, ColumnInfo[] columns, Object a, Object b, ExecOptions options) {
        StringBuilder names = new StringBuilder();
        // Joins the column names with commas, e.g. ID, Name.
        for (ColumnInfo c : columns)
            names.append(names.length() > 0 ? ", " : "").append(c.getName());
        log(((ExecutionContext) connection).getLog(), 4, "Columns of " + table.getName() + ": " + names);
    }

    private static void log(WriteLog logger, int level, String message) {
        if (logger != null)
            logger.log(level, Messages.STATEMENT.get(null), message);
    }
}
