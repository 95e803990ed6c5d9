package BelriVel;

/**
 * Decides which of the tables a statement references are collected, in what form, and which are looked into.
 */
public interface TableFilter {

    boolean isEnabled(Query query, TableKind kind);

    Query apply(Query query, TableKind kind);

    boolean canJoin(Query query, TableKind kind);

    default boolean accepts(Query query, TableKind kind) {
        return isEnabled(query, kind);
    }

    default Query extract(Query query, TableKind kind) {
        return apply(query, kind);
    }

    default boolean shouldRecurse(Query query, TableKind kind) {
        return canJoin(query, kind);
    }
}
