package BelriVel;

/** A function call in a statement, as the query translator reads it. */
public interface FunctionColumn extends SqlColumn {
}
