package BelriVel;

/**
 * A list of the parts of a query: its select list, tables, joins and sort keys.
 */
public class NodeList<T> extends ExprList<T> {
}
