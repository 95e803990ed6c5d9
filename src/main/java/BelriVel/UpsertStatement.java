/*
 * Runs an upsert as one prepared statement while holding the context lock, with statement events
 * around the write. The statement comes from context.createPreparedStatement, so buildSql produces
 * no SQL, and addToBatch binds each row's values before adding it to the batch. beforeWrite and
 * afterWrite bracket the execution, and a failure fires the fail event and is rethrown. Once the
 * statement is prepared, auto-commit is restored and the statement closed whether the write
 * succeeds or fails.
 */
package BelriVel;

import java.sql.PreparedStatement;

class UpsertStatement extends AbstractWriteStatement
{
  public UpsertStatement(ExecutionContext context, WriteLog log, int statementIndex)
  {
    super(context, log, statementIndex);
  }

  @Override
  public ExecResult executeUpsert(Plan plan, Query query, ColumnInfo[] writeColumns, Integer[] writeFlags, ExecOptions exec) throws Exception
  {
    ExecResult result;
    PreparedStatement statement = null;
    try
    {
      synchronized (this.context.getLock())
      {
        statement = prepareStatement(query, writeColumns, writeFlags, exec);
        ExecOptions options = exec.copy();
        // The clamp applies to the object returned by exec.copy(), so a timeout of -1 is passed on
        // as 0.
        if (options.queryTimeout < 0) options.queryTimeout = 0;

        // Saved before the events run so that the finally block can restore it whether the write
        // succeeds or fails.
        boolean prevAutoCommit = this.context.isAutoCommit();
        try
        {
          StatementEvents.begin(this.context, false, exec.operationId, this.eventSink);

          this.context.beforeWrite(query, exec);

          try
          {
            result = executeStatement(statement, plan, writeColumns, writeFlags, options);
          }
          finally
          {
            this.context.afterWrite(query, exec);
          }

          StatementEvents.end(this.context, false, exec.operationId, this.eventSink);
        }
        catch (Exception e)
        {
          StatementEvents.fail(this.context, false, exec.operationId, this.eventSink, e);
          throw e;
        }
        finally
        {
          StatementEvents.restore(this.context, prevAutoCommit);
        }
      }
    }
    finally
    {
      if (statement != null) statement.close();
    }
    // A null result from executeStatement is replaced with an empty ExecResult.
    if (result == null) result = new ExecResult();
    return result;
  }

  @Override
  protected String buildSql(Query query, ColumnInfo[] writeColumns, Integer[] writeFlags, ExecOptions exec) throws Exception
  {
    return null;
  }

  @Override
  protected PreparedStatement prepareStatement(Query query, ColumnInfo[] writeColumns, Integer[] writeFlags, ExecOptions exec) throws Exception
  {
    if (this.eventSink != null)
      this.eventSink.log(4, Messages.STATEMENT.resolve(this.context.getLocale()), "Preparing upsert statement.");
    return this.context.createPreparedStatement(query, writeColumns, writeFlags);
  }

  @Override
  protected void addToBatch(PreparedStatement statement, Object[] values, int[] valueTypes) throws Exception
  {
    this.context.bindParameters(statement, values);
    statement.addBatch();
  }
}
