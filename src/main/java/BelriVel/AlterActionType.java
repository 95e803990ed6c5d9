package BelriVel;

/**
 * The kind of change an ALTER TABLE makes.
 */
public enum AlterActionType {
    /**
     * ADD_COLUMN comes with a column definition to add.
     */
    ADD_COLUMN, RENAME_TABLE
}
