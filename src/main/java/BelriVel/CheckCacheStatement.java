package BelriVel;

/**
 * The statement of CHECKCACHE: a comparison of a table with its cached copy.
 */
public class CheckCacheStatement extends BaseStatement {
}
