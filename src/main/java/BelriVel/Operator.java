package BelriVel;

/**
 * The logical operators of conditions, under their short name.
 */
public final class Operator {
    public static final LogicalOperator And = LogicalOperator.And;
    public static final LogicalOperator Or = LogicalOperator.Or;
    public static final LogicalOperator Not = LogicalOperator.Not;
}
