/*
 * Carries the target table and the value list of an INSERT.
 */
package BelriVel;

/**
 * INSERT INTO a table the values of its columns.
 */
public class WriteStatement extends BaseCommand {
    private ExprList values;

    public WriteStatement(ParserContext ctx) {
        super(ctx);
    }

    public void setTable(TableReference table) {
        setTable(Query.create(table.getTableName(), table.getSchema(), table.getName()));
    }

    public void setValues(ExprList values) {
        this.values = values;
    }

    @Override
    public Query getQuery() {
        return Query.create(tableName, null, name);
    }

    @Override
    public ExprList<ColumnSet> getFields() {
        // Unchecked cast: the raw list given to setValues is handed out as column settings, so it
        // must hold ColumnSet items.
        return (ExprList<ColumnSet>) values;
    }
}
