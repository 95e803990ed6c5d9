package BelriVel;

/**
 * The context statements are parsed in: the SQL syntax, and the parameters of the statement being parsed.
 */
public class ParserContext {
    private final QuerySyntax syntax;
    private final ExprList<ParameterReference> parameters = new ExprList<ParameterReference>();

    public ParserContext(QuerySyntax syntax) {
        // A null syntax falls back to QuerySyntax.DEFAULT.
        this.syntax = syntax == null ? QuerySyntax.DEFAULT : syntax;
    }

    public QuerySyntax getSyntax() {
        return syntax;
    }

    /**
     * The parameters of the statement, in the order they appear: ? marks are named @p1, @p2, ...
     */
    public ExprList<ParameterReference> getParameters() {
        return parameters;
    }

    public ParameterReference addParameter(String name) {
        // The number is the position among all the parameters so far, named ones included; in "@x,
        // ?" the ? becomes "@p2".
        if (name.equals("?"))
            name = "@p" + (parameters.size() + 1);
        ParameterReference ref = new ParameterReference(name);
        parameters.add(ref);
        return ref;
    }

    /**
     * The name a token stands for.
     */
    public String parseName(Token token) {
        return token.text;
    }

    public static DataSource parseExpression(ExchangeStreamReader reader, QueryScope scope) throws Exception {
        // The scope must be a RecordSource, or the cast throws.
        return SqlParser.parseExpression(reader, (RecordSource) scope);
    }
}
