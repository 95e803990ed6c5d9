package BelriVel;

/**
 * The statement of KILL: the end of a running query.
 */
public class KillStatement extends BaseStatement {
}
