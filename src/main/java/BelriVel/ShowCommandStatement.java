package BelriVel;

/**
 * The statement of a SHOW command.
 */
public class ShowCommandStatement extends BaseStatement {
}
