/*
 * Writes the rows of a plan through one prepared statement. executeUpsert asks the context to
 * prepare it, runs it over every plan row in executeStatement, and closes it however that ends.
 * executeStatement checks once whether the driver supports batches. For each row it builds an
 * array holding only the written values, in column order, and either queues that array or runs it
 * at once. Subclasses change the statement by overriding prepareStatement or addToBatch, while
 * binding stays with the context.
 */
package BelriVel;

import java.sql.PreparedStatement;

/**
 * A write of the rows of a plan into a table of a target database: columns[i] takes the value of the plan's
 * column params[i] (-1: not written); the rows go in one batch where the driver supports batches, else one
 * statement each.
 */
abstract class AbstractWriteStatement {
    protected ExecutionContext context;
    protected WriteLog eventSink;
    protected WriteLog logger;
    protected int index;

    public AbstractWriteStatement(ExecutionContext context, WriteLog table, int index) {
        this.context = context;
        // One log serves as both the event sink and the logger, so the two fields always start as
        // the same object.
        this.eventSink = table;
        this.logger = table;
        this.index = index;
    }

    public ExecResult execute(Plan plan, Query query, ColumnInfo[] columns, Integer[] params, ExecOptions options) throws Exception {
        return executeUpsert(plan, query, columns, params, options);
    }

    public ExecResult executeUpsert(Plan plan, Query query, ColumnInfo[] columns, Integer[] params, ExecOptions options) throws Exception {
        // The statement is closed in finally, so it is released even when a row fails to bind or
        // the batch throws.
        PreparedStatement statement = prepareStatement(query, columns, params, options);
        try {
            return executeStatement(statement, plan, columns, params, options);
        } finally {
            statement.close();
        }
    }

    protected String buildSql(Query query, ColumnInfo[] columns, Integer[] params, ExecOptions options) throws Exception {
        return buildStatement(query, columns, params, options);
    }

    protected String buildStatement(Query query, ColumnInfo[] columns, Integer[] params, ExecOptions options) throws Exception {
        return null;
    }

    protected PreparedStatement prepareStatement(Query query, ColumnInfo[] columns, Integer[] params, ExecOptions options) throws Exception {
        return context.createPreparedStatement(query, columns, params);
    }

    protected void addToBatch(PreparedStatement statement, Object[] values, int[] valueTypes) throws Exception {
        context.bindParameters(statement, values);
        statement.addBatch();
    }

    protected ExecResult executeStatement(PreparedStatement statement, Plan plan, ColumnInfo[] columns, Integer[] params, ExecOptions options)
            throws Exception {
        ExecResult result = new ExecResult();
        // Batch support is asked once per call, so every row of the plan takes the same path.
        boolean batch = statement.getConnection().getMetaData().supportsBatchUpdates();
        if (!batch && logger != null)
            logger.log(2, Messages.STATEMENT.get(null), ErrorMessageCatalog.format("Cache server or cache driver does not support batch operations. Using single statements."));
        // count is the number of columns actually written. For example, params {0, -1, 2} gives
        // count 2, and each row's values are {plan column 0, plan column 2}.
        int count = 0;
        for (Integer p : params)
            count += p == -1 ? 0 : 1;
        // Each next() advances the plan's cursor, so this loop consumes the plan's rows.
        while (plan.next()) {
            Object[] values = new Object[count];
            for (int i = 0, v = 0; i < params.length; i++)
                if (params[i] != -1)
                    values[v++] = plan.getValue(params[i]);
            // rowCount counts rows read from the plan, while affectedRows counts what the database
            // reports.
            result.rowCount++;
            if (batch) {
                addToBatch(statement, values, null);
            } else {
                context.bindParameters(statement, values);
                result.affectedRows += statement.executeUpdate();
            }
        }
        // With no rows, executeBatch is never called. A negative per-row result, such as
        // Statement.SUCCESS_NO_INFO, is counted as one affected row.
        if (batch && result.rowCount > 0)
            for (int n : statement.executeBatch())
                result.affectedRows += n < 0 ? 1 : n;
        return result;
    }
}
