/*
 * Exposes a JDBC ResultSet as a Plan: next and getValue pass straight through, turning the
 * engine's 0-based column index into JDBC's 1-based one. Column metadata is built once, on first
 * request, and cached. close closes the result set first and then each owner passed in, in the
 * order given.
 */
package BelriVel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * The rows a statement of a target database returned; closing it closes what it was read through.
 */
public class ResultCursor extends Plan {
    private final ResultSet rs;
    private final AutoCloseable[] owners;
    private ColumnInfo[] columns;

    public ResultCursor(ResultSet rs, AutoCloseable... owners) {
        this.rs = rs;
        this.owners = owners;
    }

    @Override
    public ColumnInfo[] getColumns() {
        // Metadata reading can fail, but the Plan signature allows no checked exception, so
        // failures come out as IllegalStateException.
        if (columns == null) {
            try {
                ResultSetMetaData md = rs.getMetaData();
                columns = new ColumnInfo[md.getColumnCount()];
                for (int i = 0; i < columns.length; i++)
                    columns[i] = new ColumnInfo(i + 1, "", "", md.getTableName(i + 1), md.getColumnLabel(i + 1), md.getColumnType(i + 1), 0,
                            md.getPrecision(i + 1), md.getPrecision(i + 1), md.getScale(i + 1), false, true, false, true, true, false, false,
                            "", null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return columns;
    }

    @Override
    public boolean next() throws Exception {
        return rs.next();
    }

    @Override
    public Object getValue(int index) throws Exception {
        return rs.getObject(index + 1);
    }

    public String getString(String column, String defaultValue) throws Exception {
        String v = rs.getString(column);
        return v == null ? defaultValue : v;
    }

    public int getInt(String column, int defaultValue) throws Exception {
        // getInt returns 0 for SQL NULL, so wasNull tells a real 0 from a missing value;
        // getBoolean does the same with false.
        int v = rs.getInt(column);
        return rs.wasNull() ? defaultValue : v;
    }

    public boolean getBoolean(String column, boolean defaultValue) throws Exception {
        boolean v = rs.getBoolean(column);
        return rs.wasNull() ? defaultValue : v;
    }

    @Override
    public void close() throws Exception {
        rs.close();
        for (AutoCloseable owner : owners)
            owner.close();
    }
}
