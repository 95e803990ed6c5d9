package BelriVel;

/**
 * Makes the expressions of statements.
 */
public class ExpressionFactory {

    /** The expression that reads that column. */
    public static Expression forColumn(ColumnInfo column) {
        return new ColumnExpression(column.getName());
    }
}
