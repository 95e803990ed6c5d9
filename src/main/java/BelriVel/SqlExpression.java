package BelriVel;

/** A node of a statement as the query translator reads it. */
public interface SqlExpression {
}
