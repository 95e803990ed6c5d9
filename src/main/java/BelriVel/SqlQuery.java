package BelriVel;

/** A query as the query translator reads it: its condition. */
public interface SqlQuery {
    SqlCondition getWhere();
}
