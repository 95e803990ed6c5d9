/*
 * Takes the base dialect's session options and marks them read-only, blocking schema-change and
 * insert commands; a static check recognizes CSV connection strings.
 */
package BelriVel;

/**
 * Dialect for CSV connections; schema changes and inserts are blocked.
 */
public class CsvConnector extends BaseDialect
{
  public CsvConnector(ConnectionProperties config)
  {
    super(config);  
  }

  public static boolean isCsvSource(String connectionString)
  {
    // True only for a non-empty string beginning with "csv" or the CSV driver class name.
    return !StringUtil.isEmpty(connectionString) && (StringUtil.startsWith(connectionString, "csv") || StringUtil.startsWith(connectionString, "cdata.jdbc.csv.CSVDriver"));
  }
  
  @Override
  public SessionOptions getSessionOptions()
  {
    SessionOptions options = super.getSessionOptions();
    
    options.readOnly = true;
    
    options.blockedCommands = new String[] {"CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT"};

    return options;
  }
  
  @Override
  public String getDialectName()
  {
    return "CDataCSV";
  }
}
