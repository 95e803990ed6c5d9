/*
 * Represents a logical AND, OR or NOT over expression nodes and evaluates it with three-valued
 * logic, where an unknown (null) test gives null unless the other side settles the answer.
 * Visiting walks this node first, then left when present, then right.
 */
package BelriVel;

/**
 * A logical operation of conditions: left AND right, left OR right, NOT right.
 */
public class BinaryNode extends FunctionNode implements LogicalExpression {
    private final ExpressionNode left;
    private final LogicalOperator operator;
    private final ExpressionNode right;

    public BinaryNode(ExpressionNode left, LogicalOperator operator, ExpressionNode right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public ExpressionNode getLeft() {
        return left;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public ExpressionNode getRight() {
        return right;
    }

    @Override
    public void accept(AstVisitor visitor) throws Exception {
        super.accept(visitor);
        if (left != null)
            left.accept(visitor);
        right.accept(visitor);
    }

    @Override
    public ExprNode getValue() {
        Boolean r = right.test();
        // NOT reads only the right side, so left may be null for it, which accept and clone both
        // allow.
        if (operator == Operator.Not)
            return r == null ? ExprNode.nullValue() : r ? ExprNode.falseNode() : ExprNode.trueNode();
        Boolean l = left.test();
        if (operator == Operator.And) {
            // A false side settles AND even when the other side is unknown: false AND null gives
            // false, true AND null gives null.
            if (Boolean.FALSE.equals(l) || Boolean.FALSE.equals(r))
                return ExprNode.falseNode();
            return l == null || r == null ? ExprNode.nullValue() : ExprNode.trueNode();
        }
        // Any operator other than Not and And falls through to OR here: true OR null gives true,
        // false OR null gives null.
        if (Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r))
            return ExprNode.trueNode();
        return l == null || r == null ? ExprNode.nullValue() : ExprNode.falseNode();
    }

    @Override
    public Object clone() {
        return new BinaryNode(left == null ? null : (ExpressionNode) left.clone(), operator, (ExpressionNode) right.clone());
    }
}
