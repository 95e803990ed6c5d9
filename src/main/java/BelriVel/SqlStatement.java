package BelriVel;

/**
 * A parsed statement that is not a query.
 */
public abstract class SqlStatement extends RecordSource {

    public SqlStatement(ParserContext context) {
        super(context);
    }

    protected void copyFrom(SqlStatement statement) {
        super.copyFrom(statement);
    }

    /** Releases what the statement holds to run. */
    public void close() throws Exception {
    }
}
