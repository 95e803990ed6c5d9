package BelriVel;

/**
 * The units of intervals and date parts.
 */
public enum IntervalUnit {
    /**
     * Ordered from the largest unit to the smallest.
     */
    YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND
}
