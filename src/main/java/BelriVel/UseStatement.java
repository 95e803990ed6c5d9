/*
 * Parses and holds the database name of a USE statement. The public constructor consumes USE and
 * exactly one following item, and throws a syntax error if more tokens follow or the item has no
 * text. clone goes through a context-less private constructor followed by copyFrom.
 */
package BelriVel;

/**
 * UseStatement syntax:
 * <pre>
 * USE database_name
 * </pre>
 */
public class UseStatement extends SqlStatement {

    private String database;


    public UseStatement(ExchangeStreamReader parser, ParserContext sqlContext) throws Exception {
        super(sqlContext);

        parser.expect("USE");
        ParserHelper.attach(this, parser);

        this.database = parser.nextItem().text;
        if (!parser.isAtEnd() || this.database == null) {
            throw parser.findError(SqlMessages.format("Syntax error near [{0}]", parser.getPosition()));
        }
    }


    private UseStatement(ParserContext context) {
        super(context);
    }

    
    /**
     * Does nothing for a USE statement.
     * @param visitor the ast visitor.
     */
    @Override
    public void accept(AstVisitor visitor) throws Exception {
    }


    public String getDatabase() {
        return this.database;
    }


    @Override
    public Object clone() {
        UseStatement clone = new UseStatement(null);
        clone.copyFrom(this);
        return clone;
    }


    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        // The cast requires stmt to be a UseStatement.
        this.database = ((UseStatement) stmt).database;
    }
}
