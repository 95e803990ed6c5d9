package BelriVel;

/**
 * The statement of CACHE: a copy of a table in the cache database.
 */
public class CacheStatement extends BaseStatement {
}
