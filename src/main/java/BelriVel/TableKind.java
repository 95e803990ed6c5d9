/*
 * Lists seven kinds of table source, from simple tables to pivots and TVF.
 */
package BelriVel;

public enum TableKind {
    NestedJoin,
    NestedQuery,
    SimpleTable,
    JoinPart,
    CrossApply,
    Pivot,
    TVF
}
