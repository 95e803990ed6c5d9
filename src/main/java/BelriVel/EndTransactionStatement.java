package BelriVel;

/**
 * The statement of COMMIT or ROLLBACK on a connection without transactions.
 */
public class EndTransactionStatement extends BaseStatement {
}
