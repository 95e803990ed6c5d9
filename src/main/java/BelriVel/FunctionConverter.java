package BelriVel;

/**
 * Rewrites a function call into another that the engine evaluates.
 */
public interface FunctionConverter {
    boolean accepts(ColumnSet column);

    DataSource convert(ColumnSet column) throws Exception;
}
