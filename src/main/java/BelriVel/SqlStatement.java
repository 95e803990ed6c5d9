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
}
