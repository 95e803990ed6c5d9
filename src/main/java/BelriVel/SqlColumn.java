package BelriVel;

/** A column or select-list item, as the query translator reads it. */
public interface SqlColumn extends SqlExpression {
    /**
     * The name of the column or select-list item.
     */
    String getName();
}
