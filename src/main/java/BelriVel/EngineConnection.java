package BelriVel;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The engine connection: the connection properties by lowercase name, the engine's own settings, and the
 * statement factory that runs SQL on them.
 */
public class EngineConnection extends ConnectionSettings implements ConnectionProperties, Connection {
    protected Hashtable settings = new Hashtable();
    private final Hashtable<ResolutionMode, Object> modes = new Hashtable<ResolutionMode, Object>();
    private final ConnectionOptions options = new ConnectionOptions();
    private final Capabilities capabilities = new Capabilities();
    private final String domain;
    private String name;
    private String description;
    private RsbEngine engine;
    private String scopeIdentity;
    private final Hashtable<String, QueryBody> views = new Hashtable<String, QueryBody>();
    private final Hashtable<String, TempTable> tempTables = new Hashtable<String, TempTable>();
    private Hashtable connectionSettings;
    private volatile boolean cancelled;

    public EngineConnection(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ConnectionOptions getOptions() {
        return options;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public void setProperty(String name, Object value) {
        if (value == null)
            this.settings.remove(name.toLowerCase());
        else
            this.settings.put(name.toLowerCase(), value);
    }

    public String getProperty(String name) {
        Object value = this.settings.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }

    public Object getProperty(ResolutionMode mode) {
        return modes.get(mode);
    }

    public void setProperty(ResolutionMode mode, Object value) {
        if (value == null)
            modes.remove(mode);
        else
            modes.put(mode, value);
    }

    public boolean getBoolean(ResolutionMode mode, boolean defaultValue) {
        Object value = modes.get(mode);
        return value == null ? defaultValue : StringUtil.parseBoolean(value.toString(), defaultValue);
    }

    public boolean getBooleanOption(String name, boolean defaultValue) {
        return StringUtil.parseBoolean(getProperty(name), defaultValue);
    }

    public boolean isOptionEnabled(String name) {
        return getBooleanOption(name, false);
    }

    /**
     * Whether statements pass through to a federated source without being parsed here: never on this engine.
     */
    public boolean isAgMode() {
        return false;
    }

    public boolean isUnparsedMode() {
        return false;
    }

    public boolean isEagerPrepare() {
        return false;
    }

    public ParserContext getParserContext() {
        return new QueryBatch(QuerySyntax.DEFAULT);
    }

    /**
     * The columns of a table of the connection.
     */
    public ColumnInfo[] getColumns(String catalog, String schema, String table, ColumnQueryOptions options) throws Exception {
        return ScriptTable.get(this, table).getColumns();
    }

    /**
     * The script engine the tables of the connection run on, made on first use over the connection's properties (such
     * as proxy_server); its logger writes to the file of the Logfile property, up to Verbosity (1 to 5, default 1).
     */
    public synchronized RsbEngine getEngine() throws ServiceException {
        if (engine == null) {
            StringBuilder keys = new StringBuilder();
            for (Object name : settings.keySet())
                if (settings.get(name) instanceof String)
                    keys.append(name).append('=').append(settings.get(name)).append(';');
            engine = new RsbEngine(keys.toString(), null);
            try {
                engine.getLogger().open(getProperty("Logfile"), StringUtil.toInt(getProperty("Verbosity"), 1));
            } catch (IOException e) {
                throw new ServiceException("log", "Cannot open the Logfile: " + e.getMessage(), e);
            }
        }
        return engine;
    }

    /** The engine's logger; null when the engine cannot be made. */
    public ExchangeLogger getLogger() {
        try {
            return getEngine().getLogger();
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * The factory that turns SQL into statements; none on a connection without an SQL engine.
     */
    public StatementFactory createHandle() {
        return null;
    }

    public String getCatalog() {
        return "CData";
    }

    /** The schema of the tables: the Schema property, EWS or MSGraph; EWS by default. */
    public String getSchema() {
        return StringUtil.orDefault(getProperty("Schema"), "EWS");
    }

    public String getCatalogName() {
        return getCatalog();
    }

    public String getSchemaName() {
        return getSchema();
    }

    /** The tables of the connection's schema, as ServiceSchema lists them. */
    public ServiceSchema query(String catalog, String schema, String table, boolean views) throws ServiceException {
        return ServiceSchema.forService(getSchema());
    }

    public String getSetting(String name) {
        return getProperty(name);
    }

    public int getInt(String name, int defaultValue) {
        return StringUtil.toInt(getProperty(name), defaultValue);
    }

    public String getValue(String name) {
        return getProperty(name);
    }

    public String get(String name) {
        return getProperty(name);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return getBooleanOption(name, defaultValue);
    }

    /** The key of the row the last INSERT on the connection made; SCOPE_IDENTITY() gives it. */
    public String getScopeIdentity() {
        return scopeIdentity;
    }

    public void setScopeIdentity(String scopeIdentity) {
        this.scopeIdentity = scopeIdentity;
    }

    /** The local views of the connection by lowercase name, each its query: CREATE LOCAL VIEW adds one. */
    public Hashtable<String, QueryBody> getViews() {
        return views;
    }

    /** The temporary tables of the connection, Name#TEMP, by lowercase name. */
    public Hashtable<String, TempTable> getTempTables() {
        return tempTables;
    }

    /** Sets a property for the statements that follow (SQL SET); RESET gives it back its value at the connection's start. */
    public void setSessionProperty(String name, Object value) {
        if (connectionSettings == null)
            connectionSettings = (Hashtable) settings.clone();
        setProperty(name, value);
    }

    /** Gives a property, or all when the name is null, back its value at the connection's start. */
    public void resetProperty(String name) {
        if (connectionSettings != null && name == null) {
            settings.clear();
            settings.putAll(connectionSettings);
        } else if (connectionSettings != null)
            setProperty(name, connectionSettings.get(name.toLowerCase()));
    }

    /** Whether the statement that runs on the connection is to end (Statement.cancel, KILL); a new statement clears it. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** Stores a constraint of the operation that runs next, under its type. */
    public void setConstraint(String type, String value) {
        if (type != null)
            setProperty("constraint:" + type, value);
    }

    /** Records the disk operation asked for; the driver allows disk operations. */
    public void checkPermission(String kind, String operation) {
        setProperty(kind, operation);
    }
}
