package BelriVel;

/**
 * The logical operators of conditions.
 */
public enum LogicalOperator {
    And, Or, Not
}
