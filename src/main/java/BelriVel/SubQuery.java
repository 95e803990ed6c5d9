package BelriVel;

/** A query used as a value, as the query translator reads it. */
public interface SubQuery extends SqlExpression {
}
