package BelriVel;

/**
 * A sort key of a query.
 */
public class SortKey extends SelectColumn {

    public SortKey(DataSource expression, SortDirection direction) {
        super(expression, direction);
    }
}
