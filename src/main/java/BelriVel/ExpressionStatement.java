package BelriVel;

/**
 * The statement of a bare expression.
 */
public class ExpressionStatement extends BaseStatement {
}
