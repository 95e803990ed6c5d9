package BelriVel;

/**
 * Where an error arises: a statement, SQL text, a script or a data source.
 */
public enum ErrorCategory {
    STMT, SQL, RSB, DATA_SOURCE
}
