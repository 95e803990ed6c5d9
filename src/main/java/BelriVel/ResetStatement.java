package BelriVel;

/**
 * The statement of a reset of the connection's state.
 */
public class ResetStatement extends BaseStatement {
}
