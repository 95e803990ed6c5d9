package BelriVel;

/** What a pushdown visitor prepares: a parsed statement. */
public class PrepareContext {
    private final NativeQuery query;

    public PrepareContext(NativeQuery query) {
        this.query = query;
    }

    public RecordSource getStatement() {
        return query.getStatement();
    }
}
