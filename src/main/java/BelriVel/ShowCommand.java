package BelriVel;

/**
 * SHOW kind [FROM|IN name]: the rows of the system table sys_kind (sys_tablecolumns for COLUMNS), of that table
 * or procedure; and DESCRIBE table, which is SHOW COLUMNS FROM table. Its name is SHOW or DESCRIBE.
 */
public class ShowCommand extends SqlStatement {
    private String kind;
    private String object;

    public ShowCommand(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        super(ctx);
        name = s.nextItem().text.toUpperCase();
        boolean describe = name.equals("DESCRIBE");
        if (!describe) {
            Token t = s.nextItem();
            // The kind must be an identifier; a string or symbol there is a syntax error.
            if (t.type != TokenType.Identifier)
                throw s.findError(SqlMessages.format("Syntax error near [{0}].", SqlTokenizer.describe(t)));
            kind = t.text.toUpperCase();
        }
        // SHOW without FROM or IN ends here with object null; DESCRIBE always reads the name right
        // after the verb.
        if (!describe && (s.peekItem().matches("FROM") || s.peekItem().matches("IN")))
            s.nextItem();
        else if (!describe)
            return;
        object = ParserHelper.parseQuery(s, ctx).getName();
    }

    private ShowCommand(ParserContext ctx) {
        super(ctx);
    }

    /** The system table the command shows. */
    public String getSystemTable() {
        // SHOW TABLES gives sys_tables; SHOW COLUMNS and DESCRIBE, whose kind is null, give
        // sys_tablecolumns.
        return kind == null || kind.equals("COLUMNS") ? "sys_tablecolumns" : "sys_" + kind.toLowerCase();
    }

    /** The table or procedure named after FROM or DESCRIBE; null for none. */
    public String getObject() {
        return object;
    }

    @Override
    public Object clone() {
        ShowCommand clone = new ShowCommand(parserContext);
        clone.copyFrom(this);
        clone.kind = kind;
        clone.object = object;
        return clone;
    }
}
