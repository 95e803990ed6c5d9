package BelriVel;

/**
 * The kind of a statement.
 */
public enum StatementKind {
    /**
     * UNKNOWN is the kind StatementEvents gives the table it drops.
     */
    SELECT, INSERT, UPDATE, DELETE, SP, UNPARSED, UNKNOWN
}
