package BelriVel;

/**
 * The statement of REPLICATE: a copy of a table in another database.
 */
public class ReplicateStatement extends BaseStatement {
}
