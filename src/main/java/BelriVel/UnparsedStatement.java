package BelriVel;

/**
 * The statement of a statement passed on as it is written.
 */
public class UnparsedStatement extends BaseStatement {
}
