package BelriVel;

/**
 * CREATE or ALTER [LOCAL | DERIVED] VIEW name AS query, CREATE or ALTER TABLE name ..., and MERGE [INTO] name ...:
 * the verb, the kind of object, its name and the query of a view. The rest of a TABLE or MERGE statement is skipped.
 */
public class DefinitionCommand extends SqlStatement {
    private String verb;
    private String kind = "TABLE";
    private QueryBody body;

    public DefinitionCommand(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        super(ctx);
        // The verb is the first word, upper-cased.
        verb = s.nextItem().text.toUpperCase();
        // LOCAL or DERIVED must be followed by VIEW, giving a kind such as LOCAL VIEW.
        if (s.peekItem().matches("LOCAL") || s.peekItem().matches("DERIVED")) {
            kind = s.nextItem().text.toUpperCase() + " VIEW";
            s.expect("VIEW");
        } else if (s.peekItem().matches("VIEW") || s.peekItem().matches("TABLE"))
            kind = s.nextItem().text.toUpperCase();
        else if (!verb.equals("MERGE"))
            throw s.findError(SqlMessages.format("Syntax error near [{0}].", SqlTokenizer.describe(s.peekItem())));
        else if (s.peekItem().matches("INTO"))
            s.nextItem();
        // Without VIEW or TABLE only MERGE reaches here, with an optional INTO, and its kind stays
        // TABLE.
        Query table = SqlParser.parseTableName(s, ctx);
        name = table.getName();
        qualifiedName = table.toSqlString();
        // Only a view parses a query after AS. A table or MERGE skips tokens up to the end or a
        // semicolon, which is left unread.
        if (kind.endsWith("VIEW")) {
            s.expect("AS");
            body = SqlParser.parseQueryBody(s, ctx);
        } else
            while (!s.peekItem().isEnd() && !s.peekItem().matches(";"))
                s.nextItem();
    }

    private DefinitionCommand(ParserContext ctx) {
        super(ctx);
    }

    /** CREATE, ALTER or MERGE. */
    public String getVerb() {
        return verb;
    }

    /** TABLE, VIEW, LOCAL VIEW or DERIVED VIEW. */
    public String getKind() {
        return kind;
    }

    /** The query of a view; null for a table. */
    public QueryBody getBody() {
        return body;
    }

    @Override
    public Object clone() {
        // The private constructor skips parsing; the body is cloned so the copy does not share
        // this one's query.
        DefinitionCommand clone = new DefinitionCommand(parserContext);
        clone.copyFrom(this);
        clone.verb = verb;
        clone.kind = kind;
        clone.body = body == null ? null : (QueryBody) body.clone();
        return clone;
    }
}
