package BelriVel;

import java.util.Vector;

/**
 * The statement of INSERT: runs the table's script with the input _op=insert; the key of the row it returns is
 * the connection's SCOPE_IDENTITY().
 */
public class InsertStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        ScriptTable table = ScriptTable.get(connection, query.getStatement().getName());
        DataMap input = new DataMap();
        input.setValue("_op", "insert");
        Vector<DataMap> rows = table.write(connection, query, input);
        for (DataMap row : rows)
            for (ColumnInfo column : table.getColumns())
                if (column.isKey() && !OsUtils.isEmpty(row.getValue(column.getName())))
                    connection.setScopeIdentity(row.getValue(column.getName()));
        return Plan.ofCount(ScriptTable.affected(rows));
    }
}
