package BelriVel;

import java.util.Vector;

/**
 * The statement of INSERT: runs the table's script with the input _op=insert; the key of the row it returns is
 * the connection's SCOPE_IDENTITY(). An INSERT INTO Name#TEMP adds its rows to that temporary table.
 */
public class InsertStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        // A #TEMP target takes its rows in the temporary table instead of running the script, so
        // the scope identity is left as it was.
        if (TempTable.isTemp(query.getStatement().getName()))
            return Plan.ofCount(TempTable.get(connection, query.getStatement().getName(), true).insert(rowsOf((BaseCommand) query.getStatement())));
        ScriptTable table = ScriptTable.get(connection, query.getStatement().getName());
        DataMap input = new DataMap();
        input.setValue("_op", "insert");
        Vector<DataMap> rows = table.write(connection, query, input);
        // Each row with a non-empty key value sets the scope identity in turn, so with several
        // rows or key columns the last one found is kept.
        for (DataMap row : rows)
            for (ColumnInfo column : table.getColumns())
                if (column.isKey() && !OsUtils.isEmpty(row.getValue(column.getName())))
                    connection.setScopeIdentity(row.getValue(column.getName()));
        return Plan.ofCount(ScriptTable.affected(rows));
    }

    // The rows an INSERT names: those of its query, or the one of its VALUES under the names of its columns.
    private Plan rowsOf(BaseCommand insert) throws Exception {
        // A query source takes precedence over any VALUES.
        if (insert.getSelect() != null)
            return SelectBuilder.evaluate(connection, insert.getSelect(), null);
        // Without a column list the VALUES have no names to go under, so the insert fails.
        if (insert.getFields() == null)
            throw ErrorFactory.create(ErrorCategory.STMT, SqlMessages.format("The INSERT into [{0}] names no columns.", insert.getName()));
        // The VALUES are evaluated as a select list without a table, giving one row.
        SelectQuery values = new SelectQuery((QueryBatch) null);
        NodeList<SourceNode> sources = new NodeList<SourceNode>();
        sources.addAll(insert.getFields());
        values.setSources(sources);
        return SelectBuilder.evaluate(connection, values, null);
    }
}
