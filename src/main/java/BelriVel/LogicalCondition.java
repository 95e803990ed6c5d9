package BelriVel;

/**
 * A logical operation of conditions.
 */
public class LogicalCondition extends BinaryNode {

    public LogicalCondition(ExpressionNode left, LogicalOperator operator, ExpressionNode right) {
        super(left, operator, right);
    }
}
