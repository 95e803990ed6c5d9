package BelriVel;

/**
 * The units of intervals and date parts.
 */
public enum QueryNode {
    YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND
}
