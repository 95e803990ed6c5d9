package BelriVel;

/**
 * The parse node of REPLICATE, CACHE and CHECKCACHE (its name): {@code REPLICATE table [query]} copies the rows
 * of the query, by default all those of the table, into that table of the target database.
 */
public class ReplicateCommand extends SqlStatement {
    private final Query target;
    private final QueryBody source;

    public ReplicateCommand(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        super(ctx);
        name = s.nextItem().text.toUpperCase();
        target = SqlParser.parseTableName(s, ctx);
        // With no subquery after the table name, the source is SELECT * over the target table, its
        // name quoted in square brackets.
        source = SqlParser.isSubqueryStart(s) ? SqlParser.parseQueryBody(s, ctx)
                : NativeQuery.parse("SELECT * FROM " + target.toSqlString('[', ']')).getSelect();
    }

    @Override
    public Query getQuery() {
        return target;
    }

    public QueryBody getSource() {
        return source;
    }

    @Override
    public Object clone() {
        // The same instance is returned, so a clone shares the target and the source with the
        // original.
        return this;
    }
}
