package BelriVel;

/** A comparison, as the query translator reads it. */
public interface Comparison extends SqlCondition {
    DataSource getLeft();

    DataSource getRight();

    ComparisonOperator getOperator();
}
