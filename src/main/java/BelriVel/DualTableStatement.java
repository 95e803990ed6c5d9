package BelriVel;

/**
 * The statement of a query of the DUAL table.
 */
public class DualTableStatement extends BaseStatement {
}
