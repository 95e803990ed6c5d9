package BelriVel;

/**
 * The parser's helpers under the names the statement nodes use.
 */
public class ParserHelper {

    /**
     * True for a name that needs no quotes: a letter or _ followed by letters, digits and _.
     */
    public static boolean isIdentifier(String name) {
        if (name == null || name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
            return false;
        for (char c : name.toCharArray())
            if (!Character.isLetterOrDigit(c) && c != '_')
                return false;
        return true;
    }

    public static Query parseTableReference(ExchangeStreamReader reader, ParserContext context) throws Exception {
        return SqlParser.parseTableName(reader, context);
    }

    public static Query parseQuery(ExchangeStreamReader reader, ParserContext context) throws Exception {
        return SqlParser.parseTableName(reader, context);
    }

    public static ExprList<ColumnSet> parseList(ExchangeStreamReader reader, SelectQuery query) throws Exception {
        return SqlParser.parseList(reader, query);
    }

    /**
     * The options after a statement: none are taken, so the statement must end.
     */
    public static void parseOptions(RecordSource statement, ExchangeStreamReader reader) throws Exception {
        SqlParser.parseTrailingClauses(statement, reader);
    }

    /**
     * Binds a statement to the reader it is parsed from; statements keep nothing of their reader.
     */
    public static void attach(RecordSource statement, ExchangeStreamReader reader) {
    }
}
