package BelriVel;

import java.util.Vector;

/**
 * Makes the plan of rows already read: each row an Object[] of the values of the columns.
 */
public class QueryAnalyzer {
    private final EngineConnection connection;
    private Plan plan;

    /**
     * The query argument is not kept.
     */
    public QueryAnalyzer(EngineConnection connection, NativeQuery query) {
        this.connection = connection;
    }

    public QueryAnalyzer analyze(final ColumnInfo[] columns, final Vector rows) {
        // The plan reads the given vector directly, so rows added later are seen. getValue before
        // the first next reads index -1 and throws.
        plan = new Plan() {
            private int position = -1;

            public ColumnInfo[] getColumns() {
                return columns;
            }

            public boolean next() {
                return ++position < rows.size();
            }

            public Object getValue(int index) {
                return ((Object[]) rows.get(position))[index];
            }
        };
        return this;
    }

    public Plan getPlan() {
        return plan;
    }
}
