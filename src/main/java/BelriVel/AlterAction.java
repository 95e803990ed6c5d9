package BelriVel;

/**
 * The change an ALTER TABLE makes: a column added.
 */
public class AlterAction {
    private final AlterActionType type;
    private final ColumnDefinition column;

    /**
     * The column may be null for an action that adds no column.
     */
    public AlterAction(AlterActionType type, ColumnDefinition column) {
        this.type = type;
        this.column = column;
    }

    public AlterActionType getType() {
        return type;
    }

    public ColumnDefinition getColumn() {
        return column;
    }
}
