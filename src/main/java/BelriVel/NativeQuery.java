/*
 * NativeQuery objects are built either directly from a statement node or by parseAll, which splits
 * SQL text into one NativeQuery per statement. The kind is derived once by operationOf and stored.
 * The get* probes then test the stored node's class, verb or name, so a caller can try each probe
 * and act on the first answer that is not null.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed SQL statement: its text, its kind, its parse tree and its parameters, with a probe for each kind
 * of statement that answers its node, or null when the statement is of another kind.
 */
public class NativeQuery {
    /**
     * Set from outside the class; getDeferredError returns it.
     */
    public Exception parseError;
    private final String sql;
    private final StatementKind operation;
    private final RecordSource statement;
    private final ExprList<ParameterReference> parameters;

    public NativeQuery(String sql, RecordSource statement, StatementKind operation) {
        this(sql, statement, operation, new ExprList<ParameterReference>());
    }

    private NativeQuery(String sql, RecordSource statement, StatementKind operation, ExprList<ParameterReference> parameters) {
        this.sql = sql;
        this.operation = operation;
        // statement is never null: without a node, the SQL text is kept as an UnparsedNode.
        this.statement = statement != null ? statement : new UnparsedNode(sql);
        this.parameters = parameters;
    }

    public NativeQuery(SelectQuery query) {
        this(null, query, StatementKind.SELECT);
    }

    public NativeQuery(RecordSource statement) {
        this(null, statement, StatementKind.UNKNOWN);
    }

    /**
     * Parses the statements of the SQL, separated by semicolons.
     */
    public static NativeQuery[] parseAll(String sql, ParserContext ctx) throws Exception {
        // Text that starts with '<' is taken whole as one UNPARSED statement, so semicolons inside
        // it do not split it.
        if (sql.trim().startsWith("<"))
            return new NativeQuery[] { new NativeQuery(sql.trim(), new UnparsedNode(sql.trim()), StatementKind.UNPARSED) };
        // Without a parser context, the default syntax applies.
        QuerySyntax syntax = ctx == null ? QuerySyntax.DEFAULT : ctx.getSyntax();
        ExchangeStreamReader reader = new ExchangeStreamReader(sql, syntax);
        List<NativeQuery> queries = new ArrayList<NativeQuery>();
        while (!reader.isAtEnd()) {
            // Stray semicolons between statements are skipped, so "SELECT 1;;SELECT 2" yields two
            // queries. Text made only of semicolons yields none and fails as empty.
            if (reader.peekItem().matches(";")) {
                reader.nextItem();
                continue;
            }
            // Each statement gets its own QueryBatch, so its parameters are only those found in
            // its own text.
            QueryBatch batch = new QueryBatch(syntax);
            int start = reader.getPosition();
            RecordSource statement = SqlParser.parseStatement(reader, batch);
            SqlParser.parseTrailingClauses(statement, reader);
            // The stored text runs from the statement's first item to the end of its trailing
            // clauses, trimmed.
            String text = sql.substring(start, reader.getPosition()).trim();
            queries.add(new NativeQuery(text, statement, operationOf(statement), batch.getParameters()));
        }
        if (queries.isEmpty())
            throw reader.findError(SqlMessages.get("The statement is empty."));
        return queries.toArray(new NativeQuery[queries.size()]);
    }

    public static NativeQuery parse(String sql) throws Exception {
        // Every statement is parsed, so an error in a later one still throws, but only the first
        // statement is returned.
        return parseAll(sql, null)[0];
    }

    public static NativeQuery of(String sql) throws Exception {
        return parse(sql);
    }

    public static NativeQuery create(String sql) throws Exception {
        return parse(sql);
    }

    public static NativeQuery fromSql(String sql) throws Exception {
        return parse(sql);
    }

    /**
     * A call of a stored procedure in the {call ...} escape, without its braces.
     */
    public static NativeQuery parseCall(String call, ParserContext ctx) throws Exception {
        return parseAll(call, ctx)[0];
    }

    private static StatementKind operationOf(RecordSource statement) {
        // The checks run in order and the first match wins. An UpsertCommand is kept out of
        // INSERT.
        if (statement instanceof ProcedureCall)
            return StatementKind.SP;
        if (statement instanceof QueryBody)
            return StatementKind.SELECT;
        if (statement instanceof UpdateStatement)
            return StatementKind.UPDATE;
        if (statement instanceof BaseCommand && !(statement instanceof UpsertCommand))
            return StatementKind.INSERT;
        if (statement instanceof DeleteCommand)
            return StatementKind.DELETE;
        return StatementKind.UNKNOWN;
    }

    public String getSql() {
        return sql;
    }

    public StatementKind getOperation() {
        return operation;
    }

    public BaseCommand getRoot() {
        // Non-null only for INSERT statements.
        return getInsert();
    }

    public RecordSource getStatement() {
        return statement;
    }

    public ExprList<ParameterReference> getParameters() {
        return parameters;
    }

    /**
     * The select list of the query.
     */
    public NodeList<SourceNode> getTarget() {
        // Returns an empty list, not null, for any statement other than a SELECT.
        return getSelect() == null ? new NodeList<SourceNode>() : getSelect().getSources();
    }

    public Exception getDeferredError() {
        return parseError;
    }

    public QueryBody getSelect() {
        return statement instanceof QueryBody ? (QueryBody) statement : null;
    }

    public UpdateStatement getUpdate() {
        return statement instanceof UpdateStatement ? (UpdateStatement) statement : null;
    }

    public DefinitionCommand getCreateView() {
        return definition("CREATE", "VIEW");
    }

    // The statement when it is a DefinitionCommand of that verb whose kind ends with that word, else null.
    private DefinitionCommand definition(String verb, String kind) {
        // The verb must match exactly, but the kind only at its end. getCreateView therefore also
        // answers CREATE LOCAL VIEW, and a kind of "" accepts any statement with that verb.
        return statement instanceof DefinitionCommand && ((DefinitionCommand) statement).getVerb().equals(verb)
                && ((DefinitionCommand) statement).getKind().endsWith(kind) ? (DefinitionCommand) statement : null;
    }

    /** The statement as the filter of its WHERE, the condition of which is its getRoot. */
    public RecordSource getFilter() {
        return statement;
    }

    public boolean isProcedureCall() {
        return operation == StatementKind.SP;
    }

    /** An updategram: the XML of a statement that begins with '<'. */
    public RecordSource getUpdategram() {
        // parseAll stores trimmed text, so whitespace before the '<' does not hide an updategram.
        return statement instanceof UnparsedNode && sql.startsWith("<") ? statement : null;
    }

    public RecordSource getBeginTransaction() {
        return transaction("BEGIN");
    }

    public RecordSource getEndTransaction() {
        return transaction("COMMIT") != null ? statement : transaction("ROLLBACK");
    }

    // The statement when it is the transaction statement of that keyword, else null.
    private RecordSource transaction(String keyword) {
        // Compares the whole unparsed text with the keyword, case included, so "COMMIT" matches
        // but "COMMIT WORK" does not.
        return statement instanceof UnparsedNode && keyword.equals(((UnparsedNode) statement).getSql()) ? statement : null;
    }

    public RecordSource getCacheCommand() {
        // The three replicate probes differ only by the statement's name, CACHE, REPLICATE or
        // CHECKCACHE, compared exactly.
        return statement instanceof ReplicateCommand && "CACHE".equals(statement.getName()) ? statement : null;
    }

    public RecordSource getReplicateCommand() {
        return statement instanceof ReplicateCommand && "REPLICATE".equals(statement.getName()) ? statement : null;
    }

    public RecordSource getCheckCacheCommand() {
        return statement instanceof ReplicateCommand && "CHECKCACHE".equals(statement.getName()) ? statement : null;
    }

    public RecordSource getRefreshCommand() {
        // REFRESH, RESET and SET all share SessionCommand and are told apart by name.
        return statement instanceof SessionCommand && statement.getName().equals("REFRESH") ? statement : null;
    }

    public RecordSource getResetCommand() {
        return statement instanceof SessionCommand && statement.getName().equals("RESET") ? statement : null;
    }

    public QueryReference getKillCommand() {
        return statement instanceof QueryReference ? (QueryReference) statement : null;
    }

    public RecordSource getSetCommand() {
        return statement instanceof SessionCommand && statement.getName().equals("SET") ? statement : null;
    }

    /** A query of the cache: one that names a table as Table#CACHE. */
    public RecordSource getLocalQuery() {
        // A plain text search of the whole SQL with case ignored, so "select * from t#cache"
        // counts.
        return getSelect() != null && sql != null && sql.toUpperCase().contains("#CACHE") ? statement : null;
    }

    public RecordSource getDescribeCommand() {
        return statement instanceof ShowCommand && "DESCRIBE".equals(statement.getName()) ? statement : null;
    }

    public BaseCommand getInsert() {
        // The cast relies on INSERT being set only for a BaseCommand statement, as operationOf
        // does.
        return operation == StatementKind.INSERT ? (BaseCommand) statement : null;
    }

    public RecordSource getDelete() {
        return statement instanceof DeleteCommand ? statement : null;
    }

    public RecordSource getBulkUpsert() {
        // An upsert counts as bulk when it takes its rows from a SELECT.
        return getUpsert() != null && getUpsert().getSelect() != null ? statement : null;
    }

    public UpsertCommand getUpsert() {
        return statement instanceof UpsertCommand ? (UpsertCommand) statement : null;
    }

    public RecordSource getMerge() {
        return definition("MERGE", "");
    }

    public RecordSource getCoreQuery() {
        return null;
    }

    public RecordSource getCreateTable() {
        return definition("CREATE", "TABLE");
    }

    public TableDefinition getDropTable() {
        return dropOf("TABLE");
    }

    private TableDefinition dropOf(String kind) {
        // Unlike definition, the kind must be equal, so a "LOCAL VIEW" drop is not a VIEW drop.
        return getDropStatement() != null && getDropStatement().getKind().equals(kind) ? getDropStatement() : null;
    }

    public RecordSource getAlterTable() {
        // Answers any ALTER definition except ALTER LOCAL VIEW, which getAlterLocalView answers
        // instead.
        return getAlterLocalView() == null ? definition("ALTER", "") : null;
    }

    public TruncateTableStatement getTruncate() {
        return statement instanceof TruncateTableStatement ? (TruncateTableStatement) statement : null;
    }

    public TableDefinition getDropView() {
        return dropOf("VIEW");
    }

    public RecordSource getLocalView() {
        // Answers only ALTER LOCAL VIEW, not CREATE LOCAL VIEW.
        return getAlterLocalView();
    }

    public RecordSource getCreateLocalView() {
        return definition("CREATE", "LOCAL VIEW");
    }

    public RecordSource getAlterLocalView() {
        return definition("ALTER", "LOCAL VIEW");
    }

    public TableDefinition getDropStatement() {
        // Answers any TableDefinition, whatever its kind; dropOf narrows the result by kind.
        return statement instanceof TableDefinition ? (TableDefinition) statement : null;
    }

    public TableDefinition getDropLocalView() {
        return dropOf("LOCAL VIEW");
    }

    public RecordSource getBatch() {
        return null;
    }

    public RecordSource getExpression() {
        return null;
    }

    public boolean isEmpty() {
        return getStatement() == null;
    }

    public RecordSource getQuery() {
        return getStatement();
    }

    public RecordSource getSourceStatement() {
        return getStatement();
    }

    public RecordSource getTable() {
        return getStatement();
    }

    /** The table the statement names. */
    public Query getEntity() {
        return getStatement().getTable();
    }

    /** The LIMIT of the statement; null when it has none. */
    public LimitExpression getLimit() {
        // Also null when the statement is not a query body.
        return getStatement() instanceof QueryBody ? ((QueryBody) getStatement()).getLimit() : null;
    }
}
