package BelriVel;

import java.util.HashSet;
import java.util.Vector;

/**
 * The statement of UPDATE: runs the table's script with the input _op=update and the key of the row. A WHERE that
 * is not key = value first reads the keys of the rows it selects, then each row is written by its key and the WHERE.
 */
public class UpdateExecStatement extends BaseStatement {

    protected String getOperationName() {
        return "update";
    }

    @Override
    public Plan createPlan() throws Exception {
        RecordSource statement = query.getStatement();
        ScriptTable table = ScriptTable.get(connection, statement.getName());
        String key = null;
        for (ColumnInfo column : table.getColumns())
            if (column.isKey() && key == null)
                key = column.getName();
        ExpressionNode where = statement.getWhere();
        Vector<DataMap> rows = new Vector<DataMap>();
        if (where instanceof ComparisonNode && ColumnMapper.lookupValue(where, key) != null) {
            rows.addAll(table.write(connection, query, input(key, ColumnMapper.lookupValue(where, key))));
        } else {
            NativeQuery select = NativeQuery.parse("SELECT [" + key + "] FROM [" + statement.getName() + "]");
            select.getStatement().setWhere(where == null ? null : (ExpressionNode) where.clone());
            Plan keys = SelectBuilder.evaluate(connection, select.getSelect(), null);
            HashSet<Object> done = new HashSet<Object>();
            while (keys.next()) {
                if (!done.add(keys.getValue(0)))
                    continue;
                RecordSource one = (RecordSource) statement.clone();
                FunctionNode byKey = new ComparisonNode(new ColumnExpression(key), ComparisonOperator.EQUAL, new LiteralNode(ExprNode.of(keys.getValue(0))));
                one.setWhere(where == null ? byKey : new BinaryNode(byKey, Operator.And, (ExpressionNode) where.clone()));
                rows.addAll(table.write(connection, new NativeQuery(query.getSql(), one, query.getOperation()), input(key, String.valueOf(keys.getValue(0)))));
            }
        }
        return Plan.ofCount(ScriptTable.affected(rows));
    }

    private DataMap input(String key, String value) throws EngineException {
        DataMap input = new DataMap();
        input.setValue("_op", getOperationName());
        input.setValue(key, value);
        return input;
    }
}
