/*
 * Parses the head of a table or view definition. The stream constructor skips a leading keyword
 * and reads TABLE or a VIEW kind (plain, LOCAL or DERIVED). parseTarget then reads an optional IF
 * EXISTS and the table reference, setting name and qualifiedName. clone and copyFrom carry the
 * kind and the flag along with the base fields.
 */
package BelriVel;

public class TableDefinition extends RecordSource {

    private boolean ifNotExists = false;
    private String kind = "TABLE";

    public TableDefinition(ParserContext context) {
        super(context);
    }

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    @Override
    public void validate(AstVisitor visitor) throws Exception {

    }

    public TableDefinition(ExchangeStreamReader io, ParserContext context) throws Exception {
        super(context);

        // Skips the statement's first keyword, whatever it is.
        io.nextItem();
        Token item = io.peekItem();
        if (item.is("TABLE")) {
            io.nextItem();
            kind = "TABLE";
        } else if (item.is("LOCAL")) {
            io.nextItem();
            io.expect("VIEW");
            kind = "LOCAL VIEW";
        } else if (item.is("DERIVED")) {
            io.nextItem();
            io.expect("VIEW");
            kind = "DERIVED VIEW";
        } else {
            // Any other token must be VIEW, giving the plain view kind.
            io.expect("VIEW");
            kind = "VIEW";
        }

        parseTarget(io);
    }

    @Override
    public Object clone() {
        // Built with no parser context; copyFrom then fills in every field.
        TableDefinition statement = new TableDefinition(null);
        statement.copyFrom(this);
        return statement;
    }

    public String getKind() { return kind; }

    @Override
    protected void copyFrom(RecordSource source) {
        super.copyFrom(source);
        TableDefinition statement = (TableDefinition) source;
        ifNotExists = statement.ifNotExists;
        kind = statement.kind;
    }


    private void parseTarget(ExchangeStreamReader io) throws Exception {
        Token item = io.peekItem();
        // An IF EXISTS clause sets ifNotExists and moves on to the following token.
        if (item.is("IF")) {
            io.nextItem();
            io.expect("EXISTS");
            ifNotExists = true;
            item = io.peekItem();
        }
        if (item.isEnd()) {
            // Ending right after the kind or IF EXISTS is reported as a parse error.
            throw io.findError(SqlMessages.get("Expected table name but statement ended prematurely."));
        }
        Query source = ParserHelper.parseTableReference(io, getParserContext());
        name = source.getName();
        qualifiedName = Query.create(source.getTableName(), source.getSchema(), name).toSqlString();
    }
}
