package BelriVel;

/**
 * The kind of an SQL value.
 */
public enum DataType {
    NULL, STRING, NUMBER, BOOLEAN, DATE, BINARY
}
