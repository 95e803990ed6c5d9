/*
 * Holds an ALTER TABLE statement: the target table query, the action, and an optional source. The
 * action and source can be replaced after construction, while the table cannot.
 */
package BelriVel;

/**
 * ALTER TABLE: a change of a table; the source, when set, is the table's definition after the change.
 */
public class AlterStatement extends SqlStatement {
    private final Query table;
    private AlterAction action;
    private RecordSource source;

    public AlterStatement(Query table, AlterAction action) {
        // Passes null to the base constructor; getQuery is overridden below to return the table
        // field.
        super(null);
        this.table = table;
        this.action = action;
    }

    @Override
    public Query getQuery() {
        return table;
    }

    public AlterAction getAction() {
        return action;
    }

    public AlterAction getStatement() {
        return action;
    }

    public void setAction(AlterAction action) {
        this.action = action;
    }

    public RecordSource getSource() {
        return source;
    }

    public void setSource(RecordSource source) {
        this.source = source;
    }

    @Override
    public Object clone() {
        // The copy shares the table, action and source objects with the original instead of
        // cloning them.
        AlterStatement copy = new AlterStatement(table, action);
        copy.source = source;
        return copy;
    }
}
