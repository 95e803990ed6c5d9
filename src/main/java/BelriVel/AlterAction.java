package BelriVel;

/**
 * The change an ALTER TABLE makes: a column added.
 */
public class AlterAction {
    private final StatementType type;
    private final ColumnDefinition column;

    public AlterAction(StatementType type, ColumnDefinition column) {
        this.type = type;
        this.column = column;
    }

    public StatementType getType() {
        return type;
    }

    public ColumnDefinition getColumn() {
        return column;
    }
}
