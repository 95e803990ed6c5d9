package BelriVel;

/**
 * The kind of a statement.
 */
public enum Operation3 {
    SELECT, INSERT, UPDATE, DELETE, SP, UNPARSED, UNKNOWN
}
