package BelriVel;

/**
 * The rows a statement returns, read forward one at a time, or the count of rows it changed.
 */
public abstract class Plan {

    public abstract ColumnInfo[] getColumns();

    public abstract boolean next() throws Exception;

    public abstract Object getValue(int index) throws Exception;

    public int getUpdateCount() {
        return -1;
    }

    public void close() throws Exception {
    }
}
