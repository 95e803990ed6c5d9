package BelriVel;

/**
 * The statement of a query run on the cache database.
 */
public class LocalQueryStatement extends BaseStatement {
}
