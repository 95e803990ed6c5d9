package BelriVel;

/**
 * Finds the metadata of a column of a query.
 */
public abstract class ColumnResolver {

    public abstract ColumnInfo resolve(Query query, ColumnSet column) throws Exception;
}
