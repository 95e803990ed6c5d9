package BelriVel;

/**
 * The kind of change an ALTER TABLE makes.
 */
public enum StatementType {
    ADD_COLUMN, RENAME_TABLE
}
