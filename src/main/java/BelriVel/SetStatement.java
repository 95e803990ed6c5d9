package BelriVel;

/**
 * The statement of SET: a connection property set by SQL.
 */
public class SetStatement extends BaseStatement {
}
