package BelriVel;

/**
 * The statement of UPSERT INTO t (columns) VALUES (values): where the key column has a value and the table has a
 * row of that key, the row's other columns are updated (UpdateExecStatement); else the row is inserted
 * (InsertStatement), the key left to the data source.
 */
public class UpsertTask extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        BaseCommand upsert = query.getUpsert();
        String key = null;
        // The first key column is the key. With no key column, key stays null and
        // equalsIgnoreCase(null) is false, so every field goes to the SET list.
        for (ColumnInfo column : ScriptTable.get(connection, upsert.getName()).getColumns())
            if (column.isKey() && key == null)
                key = column.getName();
        String value = null;
        ExprList<ColumnSet> set = new ExprList<ColumnSet>();
        for (Object o : upsert.getFields() == null ? new ExprList<ColumnSet>() : upsert.getFields()) {
            ColumnSet field = (ColumnSet) o;
            // The key is left out of the SET list; its constant text is what the existing row is
            // looked up by.
            if (field.getName().equalsIgnoreCase(key))
                value = SelectBuilder.constantText(((ColumnExpression) field).getExpression());
            else
                set.add(field);
        }
        BaseStatement write = new InsertStatement();
        NativeQuery statement = new NativeQuery(query.getSql(), upsert, StatementKind.INSERT);
        // An empty or absent key value, or a key with no row, takes the insert path with the
        // statement as parsed.
        if (!OsUtils.isEmpty(value) && exists(upsert.getName(), key, value)) {
            UpdateStatement update = new UpdateStatement(upsert.getContext());
            update.name = update.tableName = upsert.getName();
            update.setColumns(set);
            update.setWhere(new ComparisonNode(new ColumnExpression(key), ComparisonOperator.EQUAL, new LiteralNode(ExprNode.of(value))));
            write = new UpdateExecStatement();
            statement = new NativeQuery(query.getSql(), update, StatementKind.UPDATE);
        }
        write.setConnection(connection);
        write.setQuery(statement);
        return write.createPlan();
    }

    // Whether the table has a row of that key; a key the data source does not find or cannot read has none. The read
    // is the driver's own, not the user's WHERE (SelectBuilder.evaluate).
    private boolean exists(String table, String key, String value) {
        try {
            // The value is quoted with its quotes doubled, so "it's" is compared as 'it''s'.
            NativeQuery select = NativeQuery.parse("SELECT [" + key + "] FROM [" + table + "] WHERE [" + key + "] = '" + value.replace("'", "''") + "'");
            return SelectBuilder.evaluate(connection, select.getSelect(), null, false).next();
        } catch (Exception e) {
            // Any failure of the read counts as no row, so the statement falls back to an insert.
            return false;
        }
    }
}
