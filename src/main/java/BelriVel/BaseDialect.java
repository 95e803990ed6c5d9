/*
 * Drives a JDBC database used as a cache or replication target. create parses the CacheConnection
 * URL into properties and picks a dialect subclass by testing the driver name and then the URL. It
 * then initializes that dialect by opening the connection and loading the driver's type list.
 * Copies go through execute, which creates the table or adds missing columns, writes the plan's
 * rows into a temp table through UpsertStatement, then merges or replaces, and drops the temp
 * table in finally. Column lists are cached per table and cleared by every statement that run
 * executes.
 */
package BelriVel;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A target database of caching and replication over JDBC, and the base of the dialects of other products: its
 * types, its quoting, its session options, and the copy of rows into its tables. A copy creates the table (or
 * adds the columns it lacks), writes the rows into a temp table, then merges them by the key columns (mode 1)
 * or replaces the table's rows with them (mode 0, the old table kept as a backup until the copy is done).
 */
public class BaseDialect extends ExecutionContext {
    /**
     * There are three layers of session options. getConfig returns the most specific one that is
     * set: restrictions, then settings, then options.
     */
    protected SessionOptions options;
    protected SessionOptions settings;
    protected SessionOptions restrictions;
    /**
     * Filled by initialize from the driver's type list, and searched by typeFor.
     */
    protected Vector typeInfos;
    /**
     * Read from the driver's metadata on the first call to getServerVersion, then reused.
     */
    protected ServerVersion serverVersion;
    /**
     * Holds the result of the copy in progress. run passes it to execute with every statement it
     * issues.
     */
    protected ExecResult resultHolder;
    /**
     * Set by initialize, and told of each statement that buildSql generates.
     */
    protected QueryListener listener;
    /**
     * Keyed by the table's SQL string. It holds empty arrays for missing tables too, until run
     * clears it.
     */
    private final Hashtable<String, ColumnInfo[]> columnCache = new Hashtable<String, ColumnInfo[]>();

    public BaseDialect(ConnectionProperties config) {
        super(config);
    }

    /**
     * The target named by the connection's CacheDriver and CacheConnection: the dialect whose detector accepts the
     * driver class or the URL, else the generic JDBC target.
     */
    public static ExecutionContext create(EngineConnection session) throws Exception {
        String driver = session.getProperty("CacheDriver");
        String url = session.getProperty("CacheConnection");
        // CacheConnection is required, while CacheDriver may be absent.
        if (OsUtils.isEmpty(url))
            throw ErrorFactory.create(ErrorCategory.STMT, "CacheConnection must name the database that caches and replicates.");
        Properties props = new Properties();
        Hashtable raw = new Hashtable();
        // The "jdbc:<name>:" prefix is stripped and the rest is split on ';'. Pieces without '='
        // after their first character are skipped, and keys and values are trimmed. For example,
        // "jdbc:x:Server=a;Port=5" gives {Server=a, Port=5}.
        for (String pair : url.replaceFirst("^jdbc:[^:]*:", "").split(";"))
            if (pair.indexOf('=') > 0)
                raw.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
        props.putAll(raw);
        // These session properties are put after the URL pairs, so they override same-named URL
        // keys.
        for (String name : new String[] { "CacheDriver", "CacheDriverPath" })
            if (session.getProperty(name) != null)
                props.put(name, session.getProperty(name));
        ConnectionConfig config = new ConnectionConfig(url, null, props);
        config.logger = session.getLogger();
        BaseDialect dialect = null;
        // There are two candidates: the driver name, then the URL without "jdbc:". A CSV data
        // access match returns at once and is not initialized here. Otherwise the first dialect
        // found is kept, and later candidates never replace it.
        for (String name : new String[] { driver, url.replaceFirst("^jdbc:", "") }) {
            if (CsvDataAccess.isCsvDataAccess(name))
                return new CsvDataAccess(config, raw);
            dialect = dialect != null ? dialect
                    : CsvConnector.isCsvSource(name) ? (BaseDialect) new CsvConnector(config)
                    : ApacheKafkaConnector.isApacheKafkaUrl(name) ? new ApacheKafkaConnector(config)
                    : DatabricksConnector.isDatabricksUrl(name) ? new DatabricksConnector(config)
                    : SapHanaConnector.acceptsUrl(name) ? new SapHanaConnector(config)
                    : SybaseDialect.isSybaseUrl(name) ? new SybaseDialect(config)
                    : ParquetDialect.isParquetDriver(name) ? new ParquetDialect(config)
                    : AvroDialect.isAvroDriver(name) ? new AvroDialect(config)
                    : CdsDriver.isCdsUrl(name) ? new CdsDriver(config)
                    : Dynamics365Connection.isDynamics365(name) ? new Dynamics365Connection(config)
                    : SageIntacctProvider.isSageIntacct(name) ? new SageIntacctProvider(config)
                    : TypeInfoLoader.isSalesforceDriver(name) ? new TypeInfoLoader(config)
                    : StringUtil.containsIgnoreCase(name, "snowflake") ? new SnowflakeDialect(config) : null;
        }
        // When neither candidate is recognized, the generic JDBC dialect is used.
        if (dialect == null)
            dialect = new BaseDialect(config);
        // The dialect is initialized before it is returned, so callers receive an open connection
        // with its types loaded.
        dialect.initialize(false);
        return dialect;
    }

    protected void initialize(boolean quiet) throws Exception {
        // The connection is opened first because loading the types reads its metadata.
        ensureOpen();
        typeInfos = loadTypeInfo();
        listener = query -> log(4, "{0} statement written", new Object[] { query.getStatement().getClass().getSimpleName() });
    }

    public String getName() {
        return getDialectName();
    }

    public String getDialectName() {
        return getProductName();
    }

    public String getProductName() {
        return "JDBC";
    }

    @Override
    public String getProviderName() {
        return getName();
    }

    public String getConnectionName() {
        return config.getName();
    }

    protected SessionOptions createOptions() {
        return new SessionOptions();
    }

    protected SessionOptions createSettings() {
        return createOptions();
    }

    protected SessionOptions createRestrictions() {
        return createOptions();
    }

    public SessionOptions getConfig() {
        // With no layer set, the plain options are created once and returned from then on.
        if (options == null && settings == null && restrictions == null)
            options = createOptions();
        return restrictions != null ? restrictions : settings != null ? settings : options;
    }

    @Override
    public SessionOptions getSettings() {
        return getConfig();
    }

    public SessionOptions getSessionOptions() {
        return getSettings();
    }

    @Override
    public SessionOptions getBlockedCommands() {
        return getSessionOptions();
    }

    protected Vector loadTypeInfo() throws SQLException {
        return getTypeInfo();
    }

    protected Vector getTypeInfo() throws SQLException {
        return buildTypeInfos();
    }

    /** The types the target's driver lists. */
    protected Vector buildTypeInfos() throws SQLException {
        Vector types = new Vector();
        ResultSet rs = connection.getMetaData().getTypeInfo();
        while (rs.next()) {
            SqlTypeInfo t = new SqlTypeInfo();
            // createFormat starts as the bare type name. typeFor fills {0} and {1} only where a
            // subclass sets a format containing them.
            t.typeName = t.createFormat = rs.getString("TYPE_NAME");
            t.typeCode = rs.getInt("DATA_TYPE");
            t.precision = rs.getInt("PRECISION");
            types.add(t);
        }
        rs.close();
        return types;
    }

    protected int getTypeCode(String typeName, int dataType) {
        return dataType;
    }

    protected boolean isUnsignedType(String typeName) {
        return false;
    }

    /** The declaration of a column of that JDBC type, from the target's types. */
    protected String typeFor(ColumnInfo column) throws Exception {
        int code = column.getSqlType();
        SqlTypeInfo found = null;
        // The first pass matches code() and the second matches standardCode(), so a direct match
        // wins over a standard one. Within a pass, the first listed type wins.
        for (int pass = 0; pass < 2 && found == null; pass++)
            for (Object o : typeInfos)
                if (found == null && (pass == 0 ? ((SqlTypeInfo) o).code() : ((SqlTypeInfo) o).standardCode()) == code)
                    found = (SqlTypeInfo) o;
        // When neither pass finds a type, the column cannot be declared and the copy stops with
        // this error.
        if (found == null)
            throw ErrorMessageCatalog.createException(getName(), "The data type {0} is not supported in DDL statement.", column.getTypeName());
        String format = found.createFormat != null ? found.createFormat : found.typeName;
        // {0} becomes the column size, or the type's precision when the size is 0 or less, and {1}
        // becomes the scale. For example, "DECIMAL({0},{1})" with size 10 and scale 2 gives
        // DECIMAL(10,2). With size 0, precision 38 and scale 2 it gives DECIMAL(38,2).
        return format.replace("{0}", String.valueOf(column.getSize() > 0 ? column.getSize() : found.precision))
                .replace("{1}", String.valueOf(column.getScale()));
    }

    public ServerVersion getServerVersion() throws Exception {
        if (serverVersion == null) {
            ensureOpen();
            DatabaseMetaData md = connection.getMetaData();
            serverVersion = new ServerVersion(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
        }
        return serverVersion;
    }

    public String getQuoteString(boolean dq) throws Exception {
        ensureOpen();
        // The driver's quote string is trimmed, so the single space JDBC returns for "no quoting"
        // becomes an empty string.
        return connection.getMetaData().getIdentifierQuoteString().trim();
    }

    /** The name as the target stores it: lower case in CDS mode. */
    public String normalize(String name) {
        return name != null && getBlockedCommands().cdsMode ? name.toLowerCase() : name;
    }

    public String quote(String name) throws Exception {
        String q = getQuoteString(true);
        // Quote characters inside the name are doubled. With q = '"', the name a"b becomes "a""b".
        return q + normalize(name).replace(q, q + q) + q;
    }

    public String getTempKeyword(boolean local) throws Exception {
        return "TEMP";
    }

    public String toSql(RecordSource statement) throws Exception {
        return buildSelectResult(statement);
    }

    public String toSql(Query table) throws Exception {
        return new SqlBuilder(this).table(table);
    }

    public String buildSelectResult(RecordSource statement) throws Exception {
        return buildSql(statement);
    }

    public String buildSql(RecordSource statement) throws Exception {
        // The listener hears of the statement before its SQL is generated.
        if (listener != null)
            listener.onQuery(new NativeQuery(statement));
        return SqlGenerator.create(new SqlBuilder(this)).generate(statement);
    }

    @Override
    protected String render(NativeQuery query) throws Exception {
        // Unparsed statements keep their raw SQL, and all others are rendered by this dialect.
        return query.getStatement() instanceof UnparsedNode ? query.getSql() : toSql(query.getStatement());
    }

    protected void log(int level, String format, Object[] args) {
        getLog().log(level, getName(), ErrorMessageCatalog.format(format, args));
    }

    protected void log(int level, String category, String message, Object[] args) {
        getLog().log(level, category, ErrorMessageCatalog.format(message, args));
    }

    protected void log(String message, int level) {
        getLog().log(level, getName(), message);
    }

    protected void logFormatted(int level, String format, Object[] args) {
        log(level, format, args);
    }

    /** The columns of a table of the target, none when it has no such table. */
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        ensureOpen();
        DatabaseMetaData md = connection.getMetaData();
        table = normalize(table);
        // Where names are not quoted and the target stores them in upper case, the lookup name is
        // upper-cased so it matches.
        if (getQuoteString(true).isEmpty() && md.storesUpperCaseIdentifiers())
            table = table.toUpperCase();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        ResultSet rs = md.getColumns(catalog, schema, table, column);
        while (rs.next()) {
            String type = rs.getString("TYPE_NAME");
            int code = rs.getInt("DATA_TYPE");
            // Unsigned types widen one step so that every value fits: TINYINT to SMALLINT,
            // SMALLINT to INTEGER, INTEGER to BIGINT, anything else to DECIMAL. The base
            // isUnsignedType is always false, so only subclasses reach this.
            if (isUnsignedType(type))
                code = code == Types.TINYINT ? Types.SMALLINT : code == Types.SMALLINT ? Types.INTEGER : code == Types.INTEGER ? Types.BIGINT : Types.DECIMAL;
            columns.add(new ColumnInfo(rs.getInt("ORDINAL_POSITION"), rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
                    rs.getString("COLUMN_NAME"), getTypeCode(type, code), 0, rs.getInt("COLUMN_SIZE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                    false, true, false, true, false, false, false, "", null, null));
        }
        rs.close();
        return columns.toArray(new ColumnInfo[columns.size()]);
    }

    private ColumnInfo[] columnsOf(Query table) throws Exception {
        // The cache is read only when cacheMetadata is set, but every lookup is stored. With the
        // flag off, each call reads the metadata again.
        ColumnInfo[] columns = getBlockedCommands().cacheMetadata ? columnCache.get(table.toSqlString()) : null;
        if (columns == null) {
            columns = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            columnCache.put(table.toSqlString(), columns);
        }
        return columns;
    }

    private void run(String sql) throws Exception {
        // Any statement may change a table's columns, so the column cache is emptied before each
        // one.
        columnCache.clear();
        execute(new ExecuteRequest(new NativeQuery(sql, null, StatementKind.UNKNOWN), 1), null, 0, resultHolder, true);
    }

    private static TableDefinition drop(Query table) {
        // A definition that names only the table. Running toSql of it drops the table, and alter
        // reuses it as the source of a transform.
        TableDefinition drop = new TableDefinition(null);
        drop.setTable(table);
        return drop;
    }

    @Override
    public ExecResult createCommandHandler(Plan command, Query ds, ExecOptions options) throws Exception {
        return execute(command, ds, options);
    }

    /** Copies the rows of the plan into the table, creating the table or adding its missing columns first. */
    public ExecutionResult execute(Plan plan, Query table, ExecOptions options) throws Exception {
        // A blocked INSERT fails here, before any table is created.
        checkCommand("INSERT");
        ExecutionResult result = new ExecutionResult();
        // Setting resultHolder makes every statement this copy runs report into result.
        resultHolder = result;
        ColumnInfo[] columns = plan.getColumns();
        Integer[] params = new Integer[columns.length];
        // No columns means no table, so it is created with one column per plan column. If the
        // table exists, missing columns are added only when option flag 1 is set.
        if (columnsOf(table).length == 0) {
            TableStatement create = new TableStatement("", table);
            for (int i = 0; i < columns.length; i++)
                create.getColumns().add(new ColumnDefinition(columns[i].getName(), typeFor(columns[i])));
            run(toSql(create));
        } else if (options.isSet(1)) {
            alterTable(plan, table, options);
        }
        // The identity mapping writes plan column i into temp column i.
        for (int i = 0; i < columns.length; i++)
            params[i] = i;
        // The temp table shares the table's catalog and schema, and its name is the table name
        // plus "_cdata_temp_". Any leftover table with that name is dropped first.
        Query temp = createTempTable(table, Query.create(table.getCatalog(), table.getSchema(), table.getName() + "_cdata_temp_"), true, options);
        try {
            // rowCount is the number of plan rows written to the temp table, not the rows merged
            // or replaced.
            result.rowCount = new UpsertStatement(this, getLog(), 0).executeUpsert(plan, temp, columns, params, options).rowCount;
            // Mode 1 merges by key columns, and any other mode replaces the table's rows.
            if (options.mode == 1)
                merge(temp, table, columns, params, options);
            else
                replace(temp, table, options);
        } finally {
            // The temp table is dropped whether the merge or replace succeeded or threw.
            run(toSql(drop(temp)));
        }
        return result;
    }

    /** Adds to the table the columns of the plan it lacks. */
    public ExecResult alterTable(Plan plan, Query table, ExecOptions options) throws Exception {
        ColumnInfo[] have = columnsOf(table);
        for (ColumnInfo c : plan.getColumns())
            if (StatementEvents.findColumn(have, normalize(c.getName()), options.matchMode) < 0)
                alter(new AlterStatement(table, new AlterAction(AlterActionType.ADD_COLUMN, new ColumnDefinition(c.getName(), typeFor(c)))), options);
        return new ExecResult();
    }

    /**
     * Runs an ALTER TABLE; where ALTER is blocked but streaming transforms are allowed, the table is made anew
     * from a query of the old one (the dialect's select result of the statement) and the old one dropped.
     */
    private void alter(AlterStatement alter, ExecOptions options) throws Exception {
        // A direct ALTER is used unless ALTER is blocked and streaming transforms are allowed.
        if (!getBlockedCommands().blocks("ALTER") || !getBlockedCommands().allowStreamingTransforms) {
            checkCommand("ALTER");
            run(toSql(alter));
            return;
        }
        // Transform path: for adding column c to T, it makes T_cdata_transform_ from a query of T
        // that includes c, and drops T. It then recreates T from the transform table, because T
        // now has no columns, and drops the transform table. A rename simply leaves the new table
        // under its target name.
        Query table = alter.getQuery();
        TableDefinition source = drop(table);
        if (alter.getAction().getColumn() != null)
            source.getExpressions().add(alter.getAction().getColumn());
        alter.setSource(source);
        boolean rename = alter.getAction() instanceof RenameTableAction;
        Query target = rename ? ((RenameTableAction) alter.getAction()).getTarget()
                : Query.create(table.getCatalog(), table.getSchema(), table.getName() + "_cdata_transform_");
        run("CREATE TABLE " + toSql(target) + " AS " + toSql(alter));
        run(toSql(drop(table)));
        if (!rename) {
            copyTable(target, table, false, options);
            run(toSql(drop(target)));
        }
    }

    /** Makes an empty temp table with the columns of the original. */
    public Query createTempTable(Query original, Query temp, boolean clear, ExecOptions options) throws Exception {
        try {
            // When clear is set, a leftover temp table is dropped first. The table is declared
            // with getTempKeyword(true), which is "TEMP" here.
            if (clear)
                run("DROP TABLE IF EXISTS " + toSql(temp));
            TableStatement create = new TableStatement(getTempKeyword(true), temp);
            for (ColumnInfo c : columnsOf(original))
                create.getColumns().add(new ColumnDefinition(c.getName(), typeFor(c)));
            run(toSql(create));
            return temp;
        } catch (Exception ex) {
            // Any failure is rethrown with the temp table's name and a description of the cause.
            throw ErrorMessageCatalog.createException(getName(), "Failed to create the temp table '{0}'. Error message: [{1}].", temp.toSqlString(), OsUtils.describe(ex));
        }
    }

    /** Copies the rows of one table into another, made as a copy of the first when missing; replace empties it first. */
    public Query copyTable(Query from, Query to, boolean replace, ExecOptions options) throws Exception {
        // For a replace, validateTable first empties or drops the target.
        if (replace)
            validateTable(to, true);
        String select = "SELECT * FROM " + toSql(from);
        // If the target is missing, including one just dropped, it is created from the query;
        // otherwise the rows are inserted into it.
        run(columnsOf(to).length == 0 ? "CREATE TABLE " + toSql(to) + " AS " + select : "INSERT INTO " + toSql(to) + " " + select);
        return to;
    }

    /** Readies an existing table for a copy into it: its rows deleted, or the table dropped where DELETE of all rows is not allowed. */
    public void validateTable(Query table, boolean insert) throws Exception {
        // Nothing happens unless insert is true and the table exists. DELETE of all rows is used
        // when allowed, otherwise the whole table is dropped.
        if (insert && columnsOf(table).length > 0)
            run(getBlockedCommands().allowDeleteAll ? "DELETE FROM " + toSql(table) : toSql(drop(table)));
    }

    /**
     * Merges the rows of the temp table into the table: the rows whose keys it has are updated (or, where rows are
     * file-based, deleted and written again), the others inserted.
     */
    private void merge(Query temp, Query table, ColumnInfo[] columns, Integer[] params, ExecOptions options) throws Exception {
        log(3, "Executing merge from [{0}] to [{1}]", new Object[] { temp.getName(), table.getName() });
        String on = "";
        // The join condition is built on every key column. For example, keys a and b give s."a" =
        // t."a" AND s."b" = t."b".
        for (String key : options.keyColumns)
            on += (on.isEmpty() ? "" : " AND ") + "s." + quote(key) + " = t." + quote(key);
        // The same EXISTS test splits the temp rows: select + exists gives the rows the table
        // already has, and select + " NOT" + exists gives the new ones.
        String exists = " EXISTS (SELECT 1 FROM " + toSql(table) + " s WHERE " + on + ")";
        String select = "SELECT * FROM " + toSql(temp) + " t WHERE";
        try {
            // In file-based or extended mode, matching rows are deleted from the table. The NOT
            // EXISTS insert below then writes all temp rows, including the matched ones. Otherwise
            // DuplicateRowUpdater updates the matched rows in place.
            if (getBlockedCommands().fileBased || getBlockedCommands().extendedMode)
                run("DELETE FROM " + toSql(table) + " s WHERE EXISTS (SELECT 1 FROM " + toSql(temp) + " t WHERE " + on + ")");
            else
                new DuplicateRowUpdater(this, getLog(), 0).execute(executeQuery(select + exists, null), table, columns, params, options);
            ExecResult inserted = new BatchStatementExecutor(this).execute(executeQuery(select + " NOT" + exists, null), table, options);
            // An error that the executor reports in its result rather than throws is raised here,
            // so the catch wraps it as well.
            if (inserted.error != null)
                throw inserted.error;
        } catch (Exception ex) {
            throw ErrorMessageCatalog.createException(getName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", temp.getName(), table.getName(),
                    OsUtils.describe(ex));
        }
    }

    /** Replaces the table with a copy of the temp table; the old table is renamed to a backup, restored on failure. */
    private void replace(Query temp, Query table, final ExecOptions options) throws Exception {
        // This stage renames through alter, which works even where ALTER is blocked. stage becomes
        // 2 once the backup exists and 1 after a restore.
        BackupTableStage stage = new BackupTableStage(this, false, getLog()) {
            public void createBackup(Query t, ExecOptions o) throws Exception {
                backupTable = backupTableFor(t);
                alter(new AlterStatement(t, new RenameTableAction(backupTable)), o);
                stage = 2;
            }

            public void restoreBackup(Query t) throws Exception {
                alter(new AlterStatement(backupTable, new RenameTableAction(t)), options);
                stage = 1;
            }
        };
        stage.createBackup(table, options);
        try {
            // After the rename, the original name has no table, so copyTable recreates it from the
            // temp table.
            copyTable(temp, table, true, options);
        } catch (Exception e) {
            // The backup is renamed back before the error propagates. dropBackupTable runs only
            // after a successful copy.
            stage.restoreBackup(table);
            throw e;
        }
        stage.dropBackupTable(table);
    }
}
