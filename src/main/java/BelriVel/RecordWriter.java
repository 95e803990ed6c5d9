package BelriVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the rows of a script's result to the context's output: a header, then each row (writeRecord), with the
 * columns columnFilter names (all when it is empty), or those of getColumnNames when fixedColumns.
 */
public abstract class RecordWriter {
    /**
     * When set, getColumnNames decides which columns are written, not columnFilter.
     */
    protected boolean fixedColumns;
    /**
     * An empty filter writes every column.
     */
    protected Hashtable columnFilter = new Hashtable();
    private final Vector columnNames = new Vector();

    public Vector getColumnNames() {
        return columnNames;
    }

    /** The name a column is written under: its own. */
    public String getDisplayName(String name) {
        return name;
    }

    public void writeHeader(ScriptExecutionContext context) throws ServiceException {
    }

    public abstract void writeRecord(ScriptExecutionContext context, DataMap row) throws ServiceException;
}
