/*
 * Exposes a CSV driver through the execution-context interface. The constructor builds the driver
 * from the connection property table. The connection, transaction, metadata and cursor methods
 * hand each call straight to that driver, returning its results and passing on its exceptions.
 * Statements go through a batch executor that is created on the first createCommandHandler call
 * and then reused. The session options mark schema-changing and insert commands as disabled.
 */
package BelriVel;

import java.util.HashMap;
import java.util.Hashtable;

public class CsvDataAccess extends ExecutionContext{
	/**
	 * Driver built in the constructor and used by every forwarding method below.
	 */
	private CsvDriver delegate;
	/**
	 * Executor created on the first createCommandHandler call and kept for later ones; it is null
	 * until then.
	 */
	private CommandExecutor retriever;
	
	public static boolean isCsvDataAccess(String driver){
		// A null or empty driver name is rejected before any match is tried.
		if(OsUtils.isNullOrEmpty(driver))
				return false;
		return OsUtils.matches(driver, "CSVRealDbDataAccess");
	}
	
	public CsvDataAccess(ConnectionProperties endpoint, Hashtable connectionProperties){
		super(endpoint); 
		// The driver gets settings that wrap the whole property table; the file path is applied
		// only when the csv_filePath key is present, otherwise setFilePath is never called.
		CsvDriver driver = new CsvDriver(null);				
		driver.setSettings(new ConnectionSettings(connectionProperties, null));
		if(connectionProperties.containsKey("csv_filePath")){
			// The cast assumes the stored value is a String; any other type raises
			// ClassCastException here.
			driver.setFilePath((String)connectionProperties.get("csv_filePath"));
		}
		delegate = driver;
	}
       
    @Override
    protected DbConnection createConnection(String connectionString, String providerName, HashMap<String, String> connectionProperties) throws Exception { return null;  }
    @Override
    protected MetadataProvider createMetadata() {return null;}
    @Override
    protected String buildConnectionString(HashMap<String, String> connectionProperties) throws Exception {return null; }
    @Override
    public  Object resolveValue(Object value, int dataType, int length) throws Exception {return null; }
    /**
     * Fixed provider name, independent of the connection properties.
     */
    @Override
    public String getProviderName() {return "CSV"; }
   	@Override
   	public SessionOptions getBlockedCommands(){	
   		// A new options object and array are built on every call, listing CREATE, DROP, ALTER,
   		// INSERT and BULKINSERT as disabled commands.
   		SessionOptions options = new SessionOptions();
   		options.disabledCommands = new String[] { "CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT" };
   		return options;
   	}
   	
    @Override
    public Hashtable getProperties(){
    	// Returns null rather than the table passed to the constructor.
    	return null;
    }
    /**
     * From open to disconnect, each override calls the driver method of the same name with the
     * same arguments and adds no checks, so any order or state rules are the ones the driver
     * enforces.
     */
    @Override
    public void open() throws Exception{ delegate.open(); }
    @Override
    public void begin() throws Exception{ delegate.begin(); }
    @Override
    public void commit() throws Exception{ delegate.commit(); }
    @Override
    public void setAutoCommit(boolean autocommit) throws Exception{ delegate.setAutoCommit(autocommit); }
    @Override
    public void rollback() throws Exception{ delegate.rollback(); }
    @Override
    public void flush() throws Exception{ delegate.flush(); }
    @Override
    public void reset() throws Exception{ delegate.reset(); }
    @Override
    public void setTimeout(int value) throws Exception{ delegate.setTimeout(value); }
    @Override
    public CatalogList getCatalogs() throws Exception{ return delegate.getCatalogs(); }
    @Override
    public boolean isReadOnly() throws Exception{ return delegate.isReadOnly(); }
    @Override
    public TableTypeInfo[] getTableTypes() throws Exception{ return delegate.getTableTypes(); }
    @Override
    public CatalogEntry[] getSchemas(String catalog) throws Exception{ return delegate.getSchemas(catalog); }
    @Override
    public SourceRow[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception{
    	return delegate.getTables(catalog, schema, table, tableTypes);
    }
    @Override
    public ColumnInfo[] getIndexes(String catalog, String schema, String table, String name) throws Exception{
    	return delegate.getIndexes(catalog, schema, table, name);
    }
    @Override
    public KeyInfo[] getKeys(String catalog, String schema, String table, int type) throws Exception{
    	return delegate.getKeys(catalog, schema, table, type);
    }
    @Override
    public ColumnMetadata[] getColumns(String catalog, String schema, String table) throws Exception{
    	return delegate.getColumns(catalog, schema, table);
    }
    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception{
    	return delegate.getProcedures(catalog, schema, procedure);
    }
    @Override
    public MetadataRow[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception{
    	return delegate.getProcedureColumns(catalog, schema, procedure);
    }
    @Override
    public MetadataEntry[] getPrivileges(String catalog, String schema, String table) throws Exception{
    	return delegate.getPrivileges(catalog, schema, table);
    }
    @Override
    public MetadataRow[] getTablePrivileges(String catalog, String schema, String table) 
    		throws Exception{
    	return delegate.getTablePrivileges(catalog, schema, table);
    }
    @Override
    public MetadataEntry[] getColumnPrivileges(String catalog, String schema, String table) 
    		throws Exception{
    	return delegate.getColumnPrivileges(catalog, schema, table);
    }
    @Override
    public Cursor openCursor(ExecuteRequest instruction) throws Exception{
    	return delegate.openCursor(instruction);
    }
    @Override
    public void releaseCursor(Cursor cursor) throws Exception{
    	delegate.releaseCursor(cursor);
    }
    @Override
    public CursorResult closeCursor(Cursor cursor) throws Exception{
    	return delegate.closeCursor(cursor);
    }
    @Override
    public Plan fetchRows(Cursor cursor, ParamList parms, int rowsAffected)
    		throws Exception{
    	return delegate.fetchRows(cursor, parms, rowsAffected);    	
    }
    @Override
    public void disconnect() throws Exception{ delegate.disconnect(); }
    @Override
    public ExecResult createCommandHandler( Plan command, Query ds, ExecOptions options ) throws Exception 
    {            
        // The executor receives this context on its first creation, so every later command runs
        // through the same instance.
        if( retriever == null )
            retriever = new BatchStatementExecutor( this );
        return retriever.execute( command, ds, options );
    }    

}
