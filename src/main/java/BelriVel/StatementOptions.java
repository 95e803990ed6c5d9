/*
 * Holds one string option per ResolutionMode for a statement's evaluation; setting a mode again
 * replaces its value, and reading an unset mode gives null.
 */
package BelriVel;

import java.util.Hashtable;

/**
 * Options of the evaluation of one statement, by ResolutionMode.
 */
public class StatementOptions {
    private final EngineConnection connection;
    private final ColumnInfo[] columns;
    private final Hashtable<ResolutionMode, String> options = new Hashtable<ResolutionMode, String>();

    public StatementOptions(EngineConnection connection, NativeQuery query, ColumnInfo[] columns) {
        this.connection = connection;
        this.columns = columns;
    }

    public void setOption(ResolutionMode mode, String value) {
        // A null value throws NullPointerException, as Hashtable takes no null keys or values.
        options.put(mode, value);
    }

    public String getOption(ResolutionMode mode) {
        return options.get(mode);
    }
}
