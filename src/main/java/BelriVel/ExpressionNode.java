package BelriVel;

/**
 * The base of expression nodes that take part in conditions: comparisons, AND, OR, NOT and subqueries.
 */
public abstract class ExpressionNode extends DataSource implements ConditionNode {

    public void accept(AstVisitor visitor) throws Exception {
    }

    /**
     * The truth of the condition for the current row: null when it is unknown.
     */
    public Boolean test() {
        return toExprNode().toBoolean();
    }
}
