package BelriVel;

/**
 * The kind of a pivot of a table: PIVOT turns values into columns, UNPIVOT columns into values.
 */
public enum PivotKind {
    /**
     * These are the only two kinds, so a switch on PivotKind handles every value with these two
     * cases.
     */
    PIVOT, UNPIVOT
}
