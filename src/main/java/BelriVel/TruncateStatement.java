package BelriVel;

/**
 * The statement of TRUNCATE.
 */
public class TruncateStatement extends BaseStatement {
}
