package BelriVel;

/** Two conditions joined by a logical operator, as the query translator reads them. */
public interface AndCondition extends SqlCondition {
    DataSource getLeft();

    DataSource getRight();
}
