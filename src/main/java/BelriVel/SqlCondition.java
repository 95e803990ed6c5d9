package BelriVel;

/** A condition of a statement as the query translator reads it. */
public interface SqlCondition extends SqlExpression {
}
