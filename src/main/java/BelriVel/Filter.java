package BelriVel;

/**
 * A condition of a query on one of its tables.
 */
public class Filter {
    private final Query table;
    private final ExpressionNode condition;

    public Filter(Query table, ExpressionNode condition) {
        this.table = table;
        this.condition = condition;
    }

    public Query getTable() {
        return table;
    }

    public ExpressionNode getCondition() {
        return condition;
    }
}
