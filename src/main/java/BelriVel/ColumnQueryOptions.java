package BelriVel;

/**
 * What a query of the columns of a table returns.
 */
public class ColumnQueryOptions {
    public boolean includeIndexes = true;
    public boolean includeKeys = true;
    public boolean includeHidden = true;
    public boolean useCache = true;
}
