package BelriVel;

/**
 * The join of a table to the one before it: its kind (INNER, LEFT, RIGHT, FULL, CROSS), the table and its condition.
 */
public class JoinClause implements CloneableNode {
    private final String kind;
    private final Query table;
    private final ExpressionNode condition;

    public JoinClause(String kind, Query table, ExpressionNode condition) {
        this.kind = kind;
        this.table = table;
        this.condition = condition;
    }

    public String getKind() {
        return kind;
    }

    public Query getTable() {
        return table;
    }

    public ExpressionNode getCondition() {
        return condition;
    }

    /**
     * A deep copy: the table and the condition are cloned and a null one stays null. The kind
     * string is shared, as strings cannot change.
     */
    public Object clone() {
        return new JoinClause(kind, table == null ? null : (Query) table.clone(), condition == null ? null : (ExpressionNode) condition.clone());
    }
}
