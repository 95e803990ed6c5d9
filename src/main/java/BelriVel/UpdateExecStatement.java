package BelriVel;

/**
 * The statement of UPDATE.
 */
public class UpdateExecStatement extends BaseStatement {
}
