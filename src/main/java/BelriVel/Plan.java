package BelriVel;

/**
 * The rows a statement returns, read forward one at a time, or the count of rows it changed.
 */
public abstract class Plan {

    public abstract ColumnInfo[] getColumns();

    public abstract boolean next() throws Exception;

    public abstract Object getValue(int index) throws Exception;

    /** Moves to the first row and tells whether there is one. */
    public boolean hasRows() throws Exception {
        return next();
    }

    public int getUpdateCount() {
        return -1;
    }

    public void close() throws Exception {
    }

    /**
     * The plan of a statement that returns no rows, only the count of rows it changed.
     */
    public static Plan ofCount(final int count) {
        return new Plan() {
            @Override
            public ColumnInfo[] getColumns() {
                return new ColumnInfo[0];
            }

            @Override
            public boolean next() {
                return false;
            }

            @Override
            public Object getValue(int index) {
                return null;
            }

            @Override
            public int getUpdateCount() {
                return count;
            }
        };
    }
}
