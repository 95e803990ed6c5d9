package BelriVel;

/**
 * The statement of a batch of statements run as one.
 */
public class BatchStatement extends BaseStatement {
}
