/*
 * Base for a JDBC target database that opens its connection lazily and routes each statement
 * through one path: render to SQL, check the leading command against the blocked list, log it,
 * prepare it as a Cursor, then bind parameters and run it in fetchRows. The connection field is
 * shared by every method; ensureOpen opens or reopens it before the methods that need it. Prepared
 * commands added by register are closed together by disconnect. Class loaders for driver paths
 * live in a static table shared by all instances. The metadata methods return null here.
 */
package BelriVel;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The access to a target database of caching and replication over JDBC: its driver (CacheDriver, loaded from
 * CacheDriverPath child first, else found by DriverManager) connects to its URL (CacheConnection); statements are
 * prepared as cursors, run with parameter values, and refused when the target blocks their command.
 */
public abstract class ExecutionContext implements DbConnection {
    /**
     * The constructor casts the given ConnectionProperties to this type, so any other
     * implementation fails there with ClassCastException.
     */
    protected ConnectionConfig config;
    /**
     * Null until the first open; disconnect closes it but keeps the reference, which ensureOpen
     * then sees as closed.
     */
    protected Connection connection;
    /**
     * The monitor that getLock hands out to callers.
     */
    private final Object lock = new Object();
    /**
     * Filled only through register and cleared by disconnect after each entry is closed;
     * releaseCursor takes a single entry out.
     */
    private final Vector<PreparedCommand> commands = new Vector<PreparedCommand>();
    private final WriteLog log;
    /**
     * Seconds passed to setQueryTimeout at every fetchRows; the default 0 means no limit under
     * JDBC.
     */
    private int timeout;
    // the class loader of each CacheDriverPath, made once: the statements reach the same driver and its in-memory databases
    private static final Hashtable<String, ClassLoader> loaders = new Hashtable<String, ClassLoader>();

    public ExecutionContext(ConnectionProperties config) {
        this.config = (ConnectionConfig) config;
        // With a null config the log is built with a null logger.
        this.log = new WriteLog(config == null ? null : config.getLogger());
    }

    protected DbConnection createConnection(String connectionString, String providerName, HashMap<String, String> connectionProperties) throws Exception {
        // Without a cachedriver property the URL goes to DriverManager; with one, the driver class
        // is loaded from the cachedriverpath entries.
        String driver = config.getProperty("cachedriver");
        if (OsUtils.isEmpty(driver)) {
            connection = DriverManager.getConnection(connectionString);
        } else {
            // The path is split on the platform separator (':' on Unix, ';' on Windows); the key
            // is the list's text, such as "[a.jar, b.jar]". An empty path gives the key "[]" and a
            // loader with no URLs.
            String[] path = OsUtils.isEmpty(config.getProperty("cachedriverpath")) ? new String[0] : config.getProperty("cachedriverpath").split(File.pathSeparator);
            String key = Arrays.toString(path);
            // The first connection for a path builds its loader; later connections with the same
            // path reuse it, so they load the same driver class.
            if (!loaders.containsKey(key)) {
                URL[] urls = new URL[path.length];
                for (int i = 0; i < path.length; i++)
                    urls[i] = new File(path[i]).toURI().toURL();
                loaders.put(key, new ChildFirstClassLoader(urls, getClass().getClassLoader()));
            }
            // newInstance needs a public no-argument constructor on the driver class.
            Driver d = (Driver) loaders.get(key).loadClass(driver).newInstance();
            connection = d.connect(connectionString, new Properties());
            // Driver.connect returns null when the driver does not handle the URL, which would
            // otherwise surface later as a null connection.
            if (connection == null)
                throw new IllegalArgumentException("The driver " + driver + " does not accept the URL.");
        }
        // Returns itself, because this object is the DbConnection.
        return this;
    }

    protected MetadataProvider createMetadata() {
        return null;
    }

    protected String buildConnectionString(HashMap<String, String> connectionProperties) throws Exception {
        // The connection URL is the configuration's name.
        return config.getName();
    }

    /** The value to bind for a column of that JDBC type. */
    public Object resolveValue(Object value, int dataType, int length) throws Exception {
        return value;
    }

    public String getProviderName() {
        return "JDBC";
    }

    /**
     * A new SessionOptions on each call; readOnly, autoReconnect and the blocked commands are all
     * read from it.
     */
    public SessionOptions getBlockedCommands() {
        return new SessionOptions();
    }

    public SessionOptions getSettings() {
        return getBlockedCommands();
    }

    public Hashtable getProperties() {
        return config.getProperties();
    }

    public void open() throws Exception {
        String url = buildConnectionString(null);
        try {
            createConnection(url, getProviderName(), null);
        } catch (Exception e) {
            // A failure is rethrown as a catalog error whose message holds the URL and the text of
            // the cause.
            throw ErrorMessageCatalog.createException(getProviderName(), "The '{0}' connection open failed: {1}", url, OsUtils.describe(e));
        }
    }

    /**
     * Cases: never opened opens; open does nothing; closed with autoReconnect reopens; closed
     * without autoReconnect throws.
     */
    public void ensureOpen() throws Exception {
        if (connection != null && connection.isClosed() && !getBlockedCommands().autoReconnect)
            throw ErrorMessageCatalog.createException(getProviderName(), "The '{0}' connection is not opened", getProviderName());
        if (connection == null || connection.isClosed())
            open();
    }

    public void begin() throws Exception {
        setAutoCommit(false);
    }

    public void commit() throws Exception {
        // There is no ensureOpen here, so commit needs a connection already made; in autocommit
        // mode it does nothing.
        if (!connection.getAutoCommit())
            connection.commit();
    }

    public void setAutoCommit(boolean autocommit) throws Exception {
        ensureOpen();
        connection.setAutoCommit(autocommit);
    }

    public boolean getAutoCommit() throws Exception {
        ensureOpen();
        return connection.getAutoCommit();
    }

    public boolean isAutoCommit() throws Exception {
        return getAutoCommit();
    }

    /**
     * Like commit, needs an existing connection and does nothing under autocommit.
     */
    public void rollback() throws Exception {
        if (!connection.getAutoCommit())
            connection.rollback();
    }

    public void flush() throws Exception {
        commit();
    }

    public void reset() throws Exception {
        // The rollback must come first: under JDBC, turning autocommit on during a transaction
        // commits it, which would keep the pending changes.
        rollback();
        setAutoCommit(true);
    }

    public void setTimeout(int value) throws Exception {
        // Takes effect at the next fetchRows; statements already running keep their earlier
        // timeout.
        timeout = value;
    }

    public boolean isReadOnly() throws Exception {
        return getBlockedCommands().readOnly;
    }

    public void disconnect() throws Exception {
        // Registered commands are closed before the connection they were prepared on.
        for (PreparedCommand c : commands)
            c.close();
        commands.clear();
        if (connection != null)
            connection.close();
    }

    /**
     * This base reads no catalog metadata; each method down to getColumnPrivileges returns null.
     */
    public CatalogList getCatalogs() throws Exception {
        return null;
    }

    public TableTypeInfo[] getTableTypes() throws Exception {
        return null;
    }

    public CatalogEntry[] getSchemas(String catalog) throws Exception {
        return null;
    }

    public SourceRow[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception {
        return null;
    }

    public ColumnInfo[] getIndexes(String catalog, String schema, String table, String name) throws Exception {
        return null;
    }

    public KeyInfo[] getKeys(String catalog, String schema, String table, int type) throws Exception {
        return null;
    }

    public ColumnMetadata[] getColumns(String catalog, String schema, String table) throws Exception {
        return null;
    }

    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        return null;
    }

    public MetadataRow[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
        return null;
    }

    public MetadataEntry[] getPrivileges(String catalog, String schema, String table) throws Exception {
        return null;
    }

    public MetadataRow[] getTablePrivileges(String catalog, String schema, String table) throws Exception {
        return null;
    }

    public MetadataEntry[] getColumnPrivileges(String catalog, String schema, String table) throws Exception {
        return null;
    }

    /** The SQL of a statement for this database: the text of an unparsed one, else the statement written out. */
    protected String render(NativeQuery query) throws Exception {
        if (query.getStatement() instanceof UnparsedNode)
            return query.getSql();
        // Generated SQL is built with the live connection, which is why openCursor opens it before
        // rendering.
        return SqlGenerator.create(new SqlBuilder(connection)).generate(query.getStatement());
    }

    protected void checkCommand(String command) throws Exception {
        // Throws when the target blocks the command, for example a read-only target refusing
        // INSERT.
        if (getBlockedCommands().blocks(command))
            throw ErrorMessageCatalog.createException(getProviderName(), "'{0}' operation is not supported in '{1}' database.", command, getProviderName());
    }

    public Cursor openCursor(ExecuteRequest instruction) throws Exception {
        ensureOpen();
        // Trimmed text such as " select * from t" becomes "select * from t", whose command is
        // SELECT.
        String sql = render(instruction.getQuery()).trim();
        checkCommand(commandOf(sql));
        log.log(3, Messages.STATEMENT.get(null), sql);
        return new Cursor(sql, connection.prepareStatement(sql));
    }

    private static String commandOf(String sql) {
        // The word ends at the first whitespace or '(' and is upper-cased: "insert into t" gives
        // INSERT, "exec(p)" gives EXEC.
        return sql.trim().split("[\\s(]", 2)[0].toUpperCase();
    }

    public void releaseCursor(Cursor cursor) throws Exception {
        commands.remove(cursor);
        cursor.close();
    }

    public CursorResult closeCursor(Cursor cursor) throws Exception {
        releaseCursor(cursor);
        return new CursorResult();
    }

    public Plan fetchRows(Cursor cursor, ParamList parms, int rowsAffected) throws Exception {
        PreparedStatement st = cursor.getStatement();
        // Parameter i is bound to JDBC position i + 1; a null list binds nothing.
        for (int i = 0; parms != null && i < parms.size(); i++)
            st.setObject(i + 1, resolveValue(parms.get(i).getValue(), parms.get(i).getDataType(), 0));
        st.setQueryTimeout(timeout);
        // A statement that yields a result set returns a ResultCursor over it and the cursor;
        // otherwise the plan carries the update count.
        if (st.execute())
            return new ResultCursor(st.getResultSet(), cursor);
        return Plan.ofCount(st.getUpdateCount());
    }

    public PreparedRequest prepare(ExecuteRequest request) throws Exception {
        // Raw SQL text is checked before rendering; openCursor checks the rendered text again.
        if (request.getQuery().getSql() != null)
            checkCommand(commandOf(request.getQuery().getSql()));
        return openCursor(request);
    }

    public void register(PreparedCommand command) {
        commands.add(command);
    }

    public Plan execute(PreparedCommand command, ParamList params, int flags) throws Exception {
        // This and the next three methods cast to Cursor, so the command must come from
        // openCursor.
        return fetchRows((Cursor) command, params, flags);
    }

    public Plan executeRequest(PreparedRequest command, ParamList params, int flags) throws Exception {
        return fetchRows((Cursor) command, params, flags);
    }

    public SqlStatement createStatement(ExecuteRequest request) throws Exception {
        return openCursor(request);
    }

    public Plan prepare(SqlStatement statement, ParamList params, int flags) throws Exception {
        return fetchRows((Cursor) statement, params, flags);
    }

    public Plan execute(ExecuteRequest request, ParamList params, int flags) throws Exception {
        // Closes the statement after running, keeping only the count.
        return execute(request, params, flags, null, true);
    }

    /**
     * Runs a statement; its count of changed rows is added to the holder; closed, it keeps only that count.
     */
    public Plan execute(ExecuteRequest request, ParamList params, int flags, ExecResult holder, boolean close) throws Exception {
        Cursor cursor = openCursor(request);
        Plan plan = fetchRows(cursor, params, flags);
        // Only counts above zero are added: counts of 3 and then 2 leave affectedRows at 5.
        if (holder != null && plan.getUpdateCount() > 0)
            holder.affectedRows += plan.getUpdateCount();
        if (close) {
            // Once closed, the returned plan is good only for its count.
            plan.close();
            cursor.close();
        }
        return plan;
    }

    public ResultCursor executeQuery(String sql, ParamList params) throws Exception {
        // The cast needs a statement that returns a result set; an update gives a count plan and
        // fails the cast.
        return (ResultCursor) fetchRows(openCursor(new ExecuteRequest(new NativeQuery(sql, null, StatementKind.UNKNOWN), 1)), params, 0);
    }

    /** INSERT INTO the table the columns whose flag is not -1, as a statement of this database. */
    public PreparedStatement createPreparedStatement(Query table, ColumnInfo[] columns, Integer[] flags) throws Exception {
        // Refused before any SQL is built when the target blocks bulk insert.
        checkCommand("BULKINSERT");
        ExprList values = new ExprList();
        for (int i = 0; i < columns.length; i++)
            if (flags[i] != -1)
                values.add(new ColumnExpression(columns[i].getName(), new ParameterReference("@p" + (i + 1))));
        WriteStatement insert = new WriteStatement(null);
        insert.setTable(table);
        insert.setValues(values);
        String sql = render(new NativeQuery(null, insert, StatementKind.INSERT));
        ensureOpen();
        log.log(3, Messages.STATEMENT.get(null), sql);
        return connection.prepareStatement(sql);
    }

    /**
     * Values bind in order to positions 1 to n, with type 0 passed to resolveValue.
     */
    public void bindParameters(PreparedStatement statement, Object[] values) throws Exception {
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, resolveValue(values[i], 0, 0));
    }

    public void beforeWrite(Query table, ExecOptions options) throws Exception {
        // Each write into a table first checks that INSERT is allowed; beginStatement reaches this
        // through its call.
        checkCommand("INSERT");
    }

    public void beginStatement(Query table, ExecOptions options) throws Exception {
        beforeWrite(table, options);
    }

    public void afterWrite(Query table, ExecOptions options) throws Exception {
        // Logged at level 3, the same level as each statement's SQL.
        log.log(3, Messages.STATEMENT.get(null), "Wrote into the table " + table.getName());
    }

    public void endStatement(Query table, ExecOptions options) throws Exception {
        afterWrite(table, options);
    }

    /** Writes the rows of the plan into the table. */
    public ExecResult createCommandHandler(Plan command, Query ds, ExecOptions options) throws Exception {
        // A new BatchStatementExecutor over this connection per call.
        return new BatchStatementExecutor(this).execute(command, ds, options);
    }

    public Object getLock() {
        return lock;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String getJobId() {
        return config.getName();
    }

    public SqlFormatter getFormatter() {
        // Parameters are written as '?', the JDBC positional marker.
        return new SqlFormatter("?");
    }

    public WriteLog getLog() {
        return log;
    }
}
