package BelriVel;

/** A constant of a statement, as the query translator reads it. */
public interface SqlLiteral extends SqlExpression {
    /**
     * The constant as written, and its value as a node.
     */
    String getText();

    ExprNode getValue();
}
