package BelriVel;

/**
 * The direction of a sort key.
 */
public enum SortDirection {
    Asc, Desc
}
