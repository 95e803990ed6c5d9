/*
 * Holds the table of a SELECT, and setExpressions sets its select list; clone makes a new
 * statement that shares the same Query object.
 */
package BelriVel;

/**
 * SELECT expressions FROM a table.
 */
public class SelectStatement extends SqlStatement {
    private Query table;

    public SelectStatement(ParserContext context) {
        super(context);
    }

    public void setQuery(Query table) {
        this.table = table;
    }

    @Override
    public Query getQuery() {
        return table;
    }

    public void setExpressions(ExprList expressions) {
        setColumns((ExprList<ColumnSet>) expressions);
    }

    @Override
    public Object clone() {
        SelectStatement copy = new SelectStatement(parserContext);
        copy.table = table;
        // The copy gets a clone of the column list, so changing the copy's list leaves the
        // original's list as it was.
        copy.setColumns((ExprList<ColumnSet>) getColumns().clone());
        return copy;
    }
}
