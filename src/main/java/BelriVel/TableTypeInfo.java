package BelriVel;

/**
 * A table type of a target database.
 */
public class TableTypeInfo {
}
