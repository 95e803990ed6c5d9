package BelriVel;

import java.util.Arrays;
import java.util.Vector;

/**
 * A temporary table of a connection, Name#TEMP: INSERT INTO it keeps rows on the connection, which queries and
 * procedures' inputs read. Its columns are those its INSERTs name.
 */
public class TempTable {
    private final String name;
    private ColumnInfo[] columns = new ColumnInfo[0];
    private final Vector rows = new Vector();

    private TempTable(String name) {
        this.name = name;
    }

    public static boolean isTemp(String name) {
        // The suffix is compared in upper case, so Name#temp counts too.
        return name != null && name.toUpperCase().endsWith("#TEMP");
    }

    /** The temporary table of that name on the connection; made when create is true, else an error when there is none. */
    public static TempTable get(EngineConnection connection, String name, boolean create) throws Exception {
        // Keyed in lower case, so names differing only in case share one table, which keeps the
        // first spelling.
        TempTable table = connection.getTempTables().get(name.toLowerCase());
        if (table == null && !create)
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, SqlMessages.format("The table [{0}] does not exist.", name));
        if (table == null)
            connection.getTempTables().put(name.toLowerCase(), table = new TempTable(name));
        return table;
    }

    /** Adds the rows of the plan, each value to the column of its name, made when the table has none; the count. */
    public synchronized int insert(Plan plan) throws Exception {
        ColumnInfo[] in = plan.getColumns();
        int[] at = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            at[i] = -1;
            // Without a break the last match wins; two plan columns of one name map to one slot,
            // and the later value is kept.
            for (int c = 0; c < columns.length; c++)
                if (columns[c].getName().equalsIgnoreCase(in[i].getName()))
                    at[i] = c;
            if (at[i] < 0) {
                columns = Arrays.copyOf(columns, columns.length + 1);
                at[i] = columns.length - 1;
                // A new column gets the new column count, e.g. 3 for the third, and this table's
                // name.
                columns[at[i]] = in[i].renamed(columns.length, in[i].getName()).withTable(name);
            }
        }
        int count = 0;
        for (; plan.next(); count++) {
            // Rows are as wide as the table is now; columns the plan does not name stay null.
            Object[] row = new Object[columns.length];
            for (int i = 0; i < in.length; i++)
                row[at[i]] = plan.getValue(i);
            rows.add(row);
        }
        return count;
    }

    /** The rows of the table. */
    public synchronized Plan read(EngineConnection connection) {
        Vector copy = new Vector();
        for (Object row : rows)
            copy.add(Arrays.copyOf((Object[]) row, columns.length));
        return new QueryAnalyzer(connection, null).analyze(columns, copy).getPlan();
    }

    public synchronized void clear() {
        rows.clear();
    }
}
