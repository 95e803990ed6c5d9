package BelriVel;

/** The clause a post-filter belongs to. */
public enum ClauseType {
    Where, Having, OrderBy
}
