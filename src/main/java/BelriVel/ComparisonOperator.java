package BelriVel;

/**
 * The comparison operators of conditions.
 */
public enum ComparisonOperator {
    EQUAL, NOT_EQUAL, BIGGER, BIGGER_EQUAL, SMALLER, SMALLER_EQUAL, LIKE, NOT_LIKE, IN, NOT_IN, IS, IS_NOT, CONTAINS, EXISTS, NOT_EXISTS
}
