package BelriVel;

/**
 * The parser context of the statements of one batch of SQL.
 */
public class QueryBatch extends ParserContext {

    public QueryBatch(QuerySyntax syntax) {
        super(syntax);
    }
}
