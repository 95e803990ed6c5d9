package BelriVel;

/**
 * The parse node of INSERT INTO t [(columns)] VALUES (values) | query, and of the statements of that shape.
 */
public class BaseCommand extends RecordSource {
    protected String commandName = "INSERT";
    private Query table;
    private ExprList<DataSource> values;
    private QueryBody select;

    public BaseCommand(ParserContext ctx) {
        super(ctx);
    }

    /**
     * Parses the statement from its first keyword (INSERT, UPSERT, ...) to its end.
     */
    public BaseCommand(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        super(ctx);
        s.nextItem();
        s.expect("INTO");
        table = SqlParser.parseTableName(s, ctx);
        name = table.getName();
        tableName = table.getTableName();
        qualifiedName = fullName = table.toSqlString();
        // A "(" that opens a subquery belongs to the query, not to a column list.
        if (s.peekItem().matches("(") && !SqlParser.isSubqueryStart(s)) {
            s.nextItem();
            setColumns(SqlParser.parseColumnList(s, this));
            s.expect(")");
        }
        if (s.peekItem().matches("VALUES")) {
            s.nextItem();
            s.expect("(");
            values = new ExprList<DataSource>();
            values.add(SqlParser.parseExpression(s, this));
            while (s.peekItem().matches(",")) {
                s.nextItem();
                values.add(SqlParser.parseExpression(s, this));
            }
            s.expect(")");
            // A column list and VALUES must have the same length: three values for two columns
            // fail here.
            if (!getColumns().isEmpty() && values.size() != getColumns().size())
                throw s.findError(SqlMessages.format("The statement has {0} values for {1} columns.", values.size(), getColumns().size()));
            if (!getColumns().isEmpty())
                setColumns(getFields());
        } else {
            // Without VALUES, the rest up to the options is the query whose rows are inserted.
            select = SqlParser.parseQueryBody(s, ctx);
        }
        ParserHelper.parseOptions(this, s);
    }

    @Override
    public Query getQuery() {
        return table;
    }

    @Override
    public ExprList<ColumnSet> getColumns() {
        return super.getColumns();
    }

    /**
     * The values of VALUES (...), or null for a statement that inserts the rows of a query.
     */
    public ExprList<DataSource> getValues() {
        return values;
    }

    /**
     * The query whose rows are inserted, or null for VALUES (...).
     */
    public QueryBody getSelect() {
        return select;
    }

    /**
     * Each named column with the value set to it; null when the statement names no columns or has no VALUES.
     */
    @Override
    public ExprList<ColumnSet> getFields() {
        // Null also when no columns are named, since then the value count cannot match an empty
        // list.
        if (values == null || values.size() != getColumns().size())
            return null;
        ExprList<ColumnSet> fields = new ExprList<ColumnSet>();
        for (int i = 0; i < values.size(); i++)
            fields.add(new ColumnExpression(getColumns().get(i).getName(), values.get(i)));
        return fields;
    }

    @Override
    public Object clone() {
        BaseCommand copy = new BaseCommand(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(RecordSource source) {
        super.copyFrom(source);
        BaseCommand other = (BaseCommand) source;
        this.commandName = other.commandName;
        this.table = other.table;
        // Values and query are cloned; the table reference is shared with the original.
        this.values = other.values == null ? null : (ExprList<DataSource>) other.values.clone();
        this.select = other.select == null ? null : (QueryBody) other.select.clone();
    }
}
