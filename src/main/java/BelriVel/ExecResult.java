package BelriVel;

/**
 * The result of writing rows: the rows read, the rows changed, and the last error of a row.
 */
public class ExecResult {
    public int rowCount;
    public int affectedRows;
    public Exception error;
}
