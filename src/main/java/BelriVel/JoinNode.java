package BelriVel;

/**
 * A join of a query, under the name QueryState uses for JoinClause.
 */
public class JoinNode extends JoinClause {

    public JoinNode(String kind, Query table, ExpressionNode condition) {
        super(kind, table, condition);
    }
}
