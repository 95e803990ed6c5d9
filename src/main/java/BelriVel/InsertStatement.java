package BelriVel;

/**
 * The statement of INSERT.
 */
public class InsertStatement extends BaseStatement {
}
