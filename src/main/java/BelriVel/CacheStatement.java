package BelriVel;

/**
 * The statement of CACHE: a copy of a table in the cache database, whose rows it replaces.
 */
public class CacheStatement extends ReplicateStatement {

    @Override
    protected int mode(String[] keyColumns) {
        return 0;
    }
}
