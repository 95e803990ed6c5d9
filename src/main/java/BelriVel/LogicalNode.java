package BelriVel;

/**
 * Conditions joined by AND or OR.
 */
public class LogicalNode extends LogicalCondition {

    public LogicalNode(ExpressionNode left, LogicalOperator operator, ExpressionNode right) {
        super(left, operator, right);
    }
}
