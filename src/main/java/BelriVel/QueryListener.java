package BelriVel;

/**
 * Told of each statement a dialect writes for its target database.
 */
public interface QueryListener {
    void onQuery(NativeQuery query) throws Exception;
}
