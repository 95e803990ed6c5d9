package BelriVel;

/**
 * A column of a table of a target database.
 */
public class ColumnMetadata {
}
