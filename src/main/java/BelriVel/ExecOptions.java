package BelriVel;

/**
 * The options of a statement's execution. For a write into a table: options bit 1 adds to the table the columns
 * of the rows it lacks, flags bit 1 logs the table and its columns; mode 0 replaces the table's rows, mode 1
 * merges them by the key columns.
 */
public class ExecOptions implements Cloneable {
    public int options;
    public int flags;
    public int mode;
    public String[] keyColumns;
    public int queryTimeout;
    public Object operationId;
    public Object listener;
    public int matchMode;

    public ExecOptions() {
    }

    public ExecOptions copy() {
        try {
            return (ExecOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isSet(int option) {
        return (options & option) != 0;
    }

    public boolean hasOption(int option) {
        return isSet(option);
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
