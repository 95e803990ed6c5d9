/*
 * Reads a DELETE statement from the token stream into the table names and WHERE condition held by
 * RecordSource.
 */
package BelriVel;

/**
 * The parse node of DELETE [FROM] t [WHERE condition].
 */
public class DeleteCommand extends RecordSource {

    public DeleteCommand(ParserContext ctx) {
        super(ctx);
    }

    public DeleteCommand(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        super(ctx);
        // Consumes the first token so that the optional FROM can be peeked next.
        s.nextItem();
        if (s.peekItem().matches("FROM"))
            s.nextItem();
        Query table = SqlParser.parseTableName(s, ctx);
        name = table.getName();
        tableName = table.getTableName();
        // Both qualifiedName and fullName take the table's SQL text.
        qualifiedName = fullName = table.toSqlString();
        setWhere(SqlParser.parseWhere(s, this));
    }

    @Override
    public Object clone() {
        // The copy starts with a null context, and copyFrom then fills in every field.
        DeleteCommand copy = new DeleteCommand(null);
        copy.copyFrom(this);
        return copy;
    }
}
