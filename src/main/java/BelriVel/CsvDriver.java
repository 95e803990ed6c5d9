/*
 * Opens a JDBC connection through DriverManager with the URL "jdbc:csv:URI=" followed by the file
 * path, and passes the settings' properties along. setSettings and setFilePath must both be called
 * before createConnection, since that method reads both fields. For example, a path of "/data"
 * gives "jdbc:csv:URI=/data".
 */
package BelriVel;

import java.sql.DriverManager;
import java.util.HashMap;

/**
 * The CSV files of a folder as a database: the CSV JDBC driver (jdbc:csv:) opened on the folder.
 */
public class CsvDriver extends ExecutionContext {
    private ConnectionSettings settings;
    private String filePath;

    public CsvDriver(Object owner) {
        super(null);
    }

    public void setSettings(ConnectionSettings settings) {
        this.settings = settings;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> connectionProperties) {
        return "jdbc:csv:URI=" + filePath;
    }

    @Override
    protected DbConnection createConnection(String connectionString, String providerName, HashMap<String, String> connectionProperties) throws Exception {
        // The opened connection is stored in the inherited field, and the driver returns itself as
        // the DbConnection.
        connection = DriverManager.getConnection(connectionString, settings.toProperties());
        return this;
    }

    @Override
    public String getProviderName() {
        return "CSV";
    }
}
