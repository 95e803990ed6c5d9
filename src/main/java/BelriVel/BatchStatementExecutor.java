/*
 * Runs one prepared write statement once per row of a plan, binding each column as a named
 * parameter. buildSql builds the statement with parameters named @p1 to @pN, and execute binds
 * values under the same names in column order, so the two must stay in step. A row that fails does
 * not stop the loop; its exception is stored on the result and the remaining rows still run.
 */
package BelriVel;

public class BatchStatementExecutor implements StatementExecutor {
   DbConnection connection;

   public BatchStatementExecutor(DbConnection connection) {
      this.connection = connection;
   }

   @Override
   public ExecResult execute(Plan plan, TableReference table, ExecOptions options) throws Exception {
      ExecResult result = new ExecResult();
      // Table and column notifications go out only when option 1 is both present and set.
      if (options.hasFlag(1) && options.isSet(1)) {
         StatementEvents.notifyTable(this.connection, table);
         StatementEvents.notifyColumns(this.connection, table, plan.getColumns(), null, null, options);
      }

      // The statement is prepared and registered once, before the loop, and reused for every row.
      PreparedCommand command = this.connection.prepare(new ExecuteRequest(NativeQuery.create(this.buildSql(table, plan.getColumns())), 1));
      this.connection.register(command);
      int count = 0;
      ParamList params = new ParamList();

      while(plan.next()) {
         for(int i = 0; i < plan.getColumns().length; ++i) {
            // Parameter names are 1-based: the column at index 0 binds as "@p1" and index 2 as
            // "@p3", matching the names buildSql gives each column.
            params.add(new NamedParam("@p" + (i + 1), plan.getValue(i)));
         }

         try {
            this.connection.execute(command, params, 0);
         } catch (Exception e) {
            // Each failure overwrites the previous one, so only the last row's exception is kept,
            // and count still grows, so rowCount counts attempted rows.
            result.error = e;
         }

         ++count;
         // The list is reused, so it must be emptied here or the next row would also bind this
         // row's parameters.
         params.clear();
      }

      result.rowCount = count;
      return result;
   }

   private String buildSql(TableReference table, ColumnInfo[] columns) throws Exception {
      ExprList values = new ExprList();

      for(int i = 0; i < columns.length; ++i) {
         // Each column is assigned from the parameter at its 1-based position, so a two-column
         // table yields assignments from @p1 and @p2.
         values.add(new ColumnExpression(columns[i].getName(), new ParameterReference("@p" + (i + 1))));
      }

      WriteStatement statement = new WriteStatement(null);
      statement.setTable(table);
      statement.setValues(values);
      return SqlGenerator.getInstance().generate(statement);
   }
}
