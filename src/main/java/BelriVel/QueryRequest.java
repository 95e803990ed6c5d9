package BelriVel;

/** A query given to a relation filter to prepare. */
public class QueryRequest {
    private final NativeQuery query;

    public QueryRequest(NativeQuery query) {
        this.query = query;
    }

    public QueryRequest getQueryInfo() {
        return this;
    }

    public NativeQuery getQuery() {
        return query;
    }
}
