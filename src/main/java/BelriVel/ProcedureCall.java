/*
 * Parses a stored-procedure call from the token stream into two index-aligned lists: argument
 * names and value expressions. A null name marks a positional argument. The constructor consumes
 * the keyword, the procedure name, optional parentheses and comma-separated arguments, and leaves
 * the reader after the last one. Clones are built through the private constructor and copyFrom.
 */
package BelriVel;

import java.util.Vector;

/**
 * A call of a stored procedure:
 * <pre>
 * EXEC[UTE] name [@]input = value, ... | value, ...
 * CALL name([@]input = value, ... | value, ...)
 * </pre>
 * An argument without a name is the procedure's input at its position.
 */
public class ProcedureCall extends SqlStatement {
    private Vector<String> names = new Vector<String>();
    private ExprList<DataSource> values = new ExprList<DataSource>();

    public ProcedureCall(ExchangeStreamReader parser, ParserContext context) throws Exception {
        super(context);
        // Consumes the leading keyword token without checking which keyword it is.
        parser.nextItem();
        Token t = parser.nextItem();
        if (!SqlParser.isName(t))
            throw parser.findError(SqlMessages.format("Expected a procedure name but found [{0}].", SqlTokenizer.describe(t)));
        this.name = t.text;
        boolean parens = parser.peekItem().matches("(");
        if (parens)
            parser.nextItem();
        // No arguments: the call ends at end of input, ")" or ";"; with an opening parenthesis the
        // ")" is still required.
        if (parser.isAtEnd() || parser.peekItem().matches(")") || parser.peekItem().matches(";")) {
            if (parens)
                parser.expect(")");
            return;
        }
        do {
            Token[] next = parser.peekItems(2);
            String input = null;
            // An argument is named only when a name or parameter token is followed by "="; "?" is
            // excluded so a placeholder stays a positional value. For example "@x = 1" gives name
            // "x", while "5" gives a null name.
            if ((next[0].type == TokenType.Parameter || SqlParser.isName(next[0])) && next[1].matches("=") && !next[0].text.equals("?")) {
                input = next[0].text.startsWith("@") ? next[0].text.substring(1) : next[0].text;
                parser.nextItem();
                parser.nextItem();
            }
            // Adding a name for every value keeps names and values aligned by index.
            names.add(input);
            values.add(SqlParser.parseExpression(parser, this));
        } while (comma(parser));
        if (parens)
            parser.expect(")");
    }

    private ProcedureCall(ParserContext context) {
        super(context);
    }

    private static boolean comma(ExchangeStreamReader parser) throws Exception {
        if (!parser.peekItem().matches(","))
            return false;
        parser.nextItem();
        return true;
    }

    /** The input each argument names; null for an argument given by position. */
    public Vector<String> getNames() {
        return names;
    }

    public ExprList<DataSource> getValues() {
        return values;
    }

    @Override
    public void accept(AstVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        ProcedureCall clone = new ProcedureCall(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        // The clone gets its own names vector but shares the values list with the original.
        this.names = new Vector<String>(((ProcedureCall) stmt).names);
        this.values = ((ProcedureCall) stmt).values;
    }
}
