package cdata.jdbc.exchange;

import core.ConnectionHandle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The driver's DatabaseMetaData. The methods returning a ResultSet query the driver's system tables
 * (sys_tables, sys_tablecolumns, ...) through a Statement of the connection.
 */
public class ExchangeDatabaseMetaData implements DatabaseMetaData {
  /**
   * The same version is reported for both the database and the driver.
   */
  public static final int MAJOR_VERSION = 1;
  public static final int MINOR_VERSION = 0;

  private static final String DRIVER_NAME = "CData JDBC Driver for Microsoft Exchange";
  private static final String PRODUCT_NAME = "Microsoft Exchange";
  private static final String VERSION = MAJOR_VERSION + "." + MINOR_VERSION;

  private final ConnectionHandle connection;

  ExchangeDatabaseMetaData(ConnectionHandle connection) {
    this.connection = connection;
  }

  /**
   * Appends a condition on column to the WHERE clause of sql. A null or empty value adds nothing. A pattern
   * ("%" alone adds nothing) with unescaped % or _ becomes a LIKE (with ESCAPE '\' when it holds the escape
   * character); otherwise, and always for an exact name, the condition is an equality.
   */
  private static void where(StringBuilder sql, String column, String value, boolean pattern) {
    // "%" alone matches every name, so it needs no condition.
    if (value == null || value.isEmpty() || (pattern && value.equals("%")))
      return;
    boolean like = false;
    if (pattern) {
      StringBuilder plain = new StringBuilder();
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        // A backslash escapes a following %, _ or backslash. "My\_Table" is the exact name
        // My_Table. A backslash before any other character is kept as it is.
        if (c == '\\' && i + 1 < value.length() && "%_\\".indexOf(value.charAt(i + 1)) >= 0) {
          plain.append(value.charAt(++i));
          continue;
        }
        if (c == '%' || c == '_')
          like = true;
        plain.append(c);
      }
      // Escapes are removed only for an equality. A LIKE keeps the escaped text, and ESCAPE '\'
      // gives those escapes their meaning.
      if (!like)
        value = plain.toString();
    }
    // The first condition opens the WHERE and later ones join with AND. Because indexOf also sees
    // a WHERE already in the base SQL, as in getPrimaryKeys, those conditions join with AND too.
    // Example: "Tab%" gives " WHERE TableName LIKE 'Tab%'".
    sql.append(sql.indexOf(" WHERE ") < 0 ? " WHERE " : " AND ").append(column).append(like ? " LIKE '" : " = '")
        .append(value.replace("'", "''")).append('\'');
    // Example: "My\_T%" gives LIKE 'My\_T%' ESCAPE '\'; with no backslash in the value, no ESCAPE
    // is added.
    if (like && value.indexOf('\\') >= 0)
      sql.append(" ESCAPE '\\'");
  }

  /**
   * A join that gives a boolean column of the system table, as the alias's columns n (1 or 0, which are also the
   * nullable and not-null codes of JDBC) and s ('YES' or 'NO'); the SQL of the driver has no CASE.
   */
  private static String yesNo(String alias, String column) {
    // Example: a true column joins the first row, giving n = 1 (columnNullable) and s = 'YES'; a
    // false one gives 0 (columnNoNulls) and 'NO'.
    return " JOIN (SELECT TRUE AS b, 1 AS n, 'YES' AS s UNION ALL SELECT FALSE, 0, 'NO') " + alias + " ON " + column + " = " + alias + ".b";
  }

  private ResultSet query(StringBuilder sql, String orderBy) throws SQLException {
    if (orderBy != null)
      sql.append(" ORDER BY ").append(orderBy);
    // On success the statement stays open, since the returned ResultSet reads through it. It is
    // closed here only when the query fails.
    Statement statement = connection.createStatement();
    try {
      return statement.executeQuery(sql.toString());
    } catch (SQLException e) {
      try {
        statement.close();
      } catch (SQLException ignored) {
        // A failure to close is kept as suppressed, so the query's own error is the one thrown.
        e.addSuppressed(ignored);
      }
      throw e;
    }
  }

  public ResultSet getCatalogs() throws SQLException {
    return query(new StringBuilder("SELECT CatalogName AS TABLE_CAT FROM sys_catalogs"), "TABLE_CAT");
  }

  public ResultSet getSchemas() throws SQLException {
    return getSchemas(null, null);
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    // The catalog is an exact name, while the schema is a pattern, as the JDBC method's parameter
    // names say.
    StringBuilder sql = new StringBuilder("SELECT SchemaName AS TABLE_SCHEM, CatalogName AS TABLE_CATALOG FROM sys_schemas");
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schemaPattern, true);
    return query(sql, "TABLE_CATALOG, TABLE_SCHEM");
  }

  public ResultSet getTableTypes() throws SQLException {
    return query(new StringBuilder("SELECT DISTINCT TableType AS TABLE_TYPE FROM sys_tables"), "TABLE_TYPE");
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, "
        + "TableType AS TABLE_TYPE, Description AS REMARKS, NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME, "
        + "NULL AS SELF_REFERENCING_COL_NAME, NULL AS REF_GENERATION FROM sys_tables");
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schemaPattern, true);
    where(sql, "TableName", tableNamePattern, true);
    // Null types means every type. Null entries are skipped, and an empty array, or one of nulls
    // only, adds no filter.
    if (types != null) {
      StringBuilder in = new StringBuilder();
      for (String type : types) {
        if (type != null)
          in.append(in.length() == 0 ? "'" : ", '").append(type.replace("'", "''")).append('\'');
      }
      if (in.length() > 0)
        sql.append(sql.indexOf(" WHERE ") < 0 ? " WHERE " : " AND ").append("TableType IN (").append(in).append(')');
    }
    // The order JDBC specifies for getTables.
    return query(sql, "TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME");
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    // NULLABLE and IS_NULLABLE both come from the join n. IS_AUTOINCREMENT and IS_GENERATEDCOLUMN
    // come from a and g.
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, "
        + "ColumnName AS COLUMN_NAME, DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME, Length AS COLUMN_SIZE, "
        + "NULL AS BUFFER_LENGTH, NumericScale AS DECIMAL_DIGITS, 10 AS NUM_PREC_RADIX, n.n AS NULLABLE, "
        + "Description AS REMARKS, NULL AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB, "
        + "NULL AS CHAR_OCTET_LENGTH, Ordinal AS ORDINAL_POSITION, n.s AS IS_NULLABLE, NULL AS SCOPE_CATALOG, NULL AS SCOPE_SCHEMA, "
        + "NULL AS SCOPE_TABLE, NULL AS SOURCE_DATA_TYPE, a.s AS IS_AUTOINCREMENT, g.s AS IS_GENERATEDCOLUMN FROM sys_tablecolumns"
        + yesNo("n", "IsNullable") + yesNo("a", "IsAutoIncrement") + yesNo("g", "IsGeneratedColumn"));
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schemaPattern, true);
    where(sql, "TableName", tableNamePattern, true);
    where(sql, "ColumnName", columnNamePattern, true);
    return query(sql, "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    // KEY_SEQ is 1 for every column. The names here are exact, not patterns, and the base SQL
    // already has a WHERE, so the conditions join with AND.
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, "
        + "ColumnName AS COLUMN_NAME, 1 AS KEY_SEQ, PrimaryKeyName AS PK_NAME FROM sys_keycolumns WHERE IsKey = 'True'");
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schema, false);
    where(sql, "TableName", table, false);
    return query(sql, "COLUMN_NAME");
  }

  private static StringBuilder foreignKeys() {
    // Every key reports NoAction for update and delete and is not deferrable. These constants are
    // inherited from DatabaseMetaData.
    return new StringBuilder("SELECT ReferencedCatalogName AS PKTABLE_CAT, ReferencedSchemaName AS PKTABLE_SCHEM, "
        + "ReferencedTableName AS PKTABLE_NAME, ReferencedColumnName AS PKCOLUMN_NAME, CatalogName AS FKTABLE_CAT, "
        + "SchemaName AS FKTABLE_SCHEM, TableName AS FKTABLE_NAME, ColumnName AS FKCOLUMN_NAME, 1 AS KEY_SEQ, "
        + importedKeyNoAction + " AS UPDATE_RULE, " + importedKeyNoAction + " AS DELETE_RULE, ForeignKeyName AS FK_NAME, "
        + "NULL AS PK_NAME, " + importedKeyNotDeferrable + " AS DEFERRABILITY FROM sys_foreignkeys");
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    // Imported keys are filtered by the table that holds the foreign key; exported keys are
    // filtered by the referenced table.
    StringBuilder sql = foreignKeys();
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schema, false);
    where(sql, "TableName", table, false);
    return query(sql, "PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    StringBuilder sql = foreignKeys();
    where(sql, "ReferencedCatalogName", catalog, false);
    where(sql, "ReferencedSchemaName", schema, false);
    where(sql, "ReferencedTableName", table, false);
    return query(sql, "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
      String foreignSchema, String foreignTable) throws SQLException {
    // Referenced-table conditions and foreign-key-table conditions join with AND, so a row must
    // meet both.
    StringBuilder sql = foreignKeys();
    where(sql, "ReferencedCatalogName", parentCatalog, false);
    where(sql, "ReferencedSchemaName", parentSchema, false);
    where(sql, "ReferencedTableName", parentTable, false);
    where(sql, "CatalogName", foreignCatalog, false);
    where(sql, "SchemaName", foreignSchema, false);
    where(sql, "TableName", foreignTable, false);
    return query(sql, "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    // Every procedure is reported as procedureReturnsResult.
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS PROCEDURE_CAT, SchemaName AS PROCEDURE_SCHEM, "
        + "ProcedureName AS PROCEDURE_NAME, NULL AS RESERVED1, NULL AS RESERVED2, NULL AS RESERVED3, Description AS REMARKS, "
        + procedureReturnsResult + " AS PROCEDURE_TYPE, ProcedureName AS SPECIFIC_NAME FROM sys_procedures");
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schemaPattern, true);
    where(sql, "ProcedureName", procedureNamePattern, true);
    return query(sql, "PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME");
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
      throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS PROCEDURE_CAT, SchemaName AS PROCEDURE_SCHEM, "
        + "ProcedureName AS PROCEDURE_NAME, ColumnName AS COLUMN_NAME, Direction AS COLUMN_TYPE, DataType AS DATA_TYPE, "
        + "DataTypeName AS TYPE_NAME, NumericPrecision AS PRECISION, Length AS LENGTH, NumericScale AS SCALE, 10 AS RADIX, "
        + "n.n AS NULLABLE, Description AS REMARKS, NULL AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB, "
        + "NULL AS CHAR_OCTET_LENGTH, Ordinal AS ORDINAL_POSITION, n.s AS IS_NULLABLE, "
        + "ProcedureName AS SPECIFIC_NAME FROM sys_procedureparameters" + yesNo("n", "IsNullable"));
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schemaPattern, true);
    where(sql, "ProcedureName", procedureNamePattern, true);
    where(sql, "ColumnName", columnNamePattern, true);
    return query(sql, "PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME, ORDINAL_POSITION");
  }

  public ResultSet getTypeInfo() throws SQLException {
    // Every type is reported as nullable and searchable; the rows are ordered by DATA_TYPE, as
    // JDBC specifies.
    return query(new StringBuilder("SELECT TypeName AS TYPE_NAME, DataType AS DATA_TYPE, Precision AS PRECISION, "
        + "NULL AS LITERAL_PREFIX, NULL AS LITERAL_SUFFIX, NULL AS CREATE_PARAMS, " + typeNullable + " AS NULLABLE, "
        + "0 AS CASE_SENSITIVE, " + typeSearchable + " AS SEARCHABLE, 0 AS UNSIGNED_ATTRIBUTE, 0 AS FIXED_PREC_SCALE, "
        + "0 AS AUTO_INCREMENT, NULL AS LOCAL_TYPE_NAME, NULL AS MINIMUM_SCALE, NULL AS MAXIMUM_SCALE, NULL AS SQL_DATA_TYPE, "
        + "NULL AS SQL_DATETIME_SUB, 10 AS NUM_PREC_RADIX FROM sys_datatypes"), "DATA_TYPE");
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    // The join negates IsUnique without a CASE. A unique index (TRUE) pairs with u.b = FALSE, so
    // NON_UNIQUE is false, and a non-unique index gives true.
    StringBuilder sql = new StringBuilder("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, "
        + "u.b AS NON_UNIQUE, NULL AS INDEX_QUALIFIER, IndexName AS INDEX_NAME, "
        + tableIndexOther + " AS TYPE, OrdinalPosition AS ORDINAL_POSITION, ColumnName AS COLUMN_NAME, SortOrder AS ASC_OR_DESC, "
        + "NULL AS CARDINALITY, NULL AS PAGES, NULL AS FILTER_CONDITION FROM sys_indexes JOIN (SELECT TRUE AS b UNION ALL SELECT FALSE) u "
        + "ON IsUnique <> u.b");
    where(sql, "CatalogName", catalog, false);
    where(sql, "SchemaName", schema, false);
    where(sql, "TableName", table, false);
    // The unique filter compares IsUnique with the text 'True'. The approximate flag is not used.
    if (unique)
      where(sql, "IsUnique", "True", false);
    return query(sql, "NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    // Not supported: these methods throw rather than return an empty result.
    throw new SQLFeatureNotSupportedException("getFunctions");
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)
      throws SQLException {
    throw new SQLFeatureNotSupportedException("getFunctionColumns");
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    throw new SQLFeatureNotSupportedException("getUDTs");
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getSuperTypes");
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getSuperTables");
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)
      throws SQLException {
    throw new SQLFeatureNotSupportedException("getAttributes");
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getColumnPrivileges");
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    throw new SQLFeatureNotSupportedException("getTablePrivileges");
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    throw new SQLFeatureNotSupportedException("getBestRowIdentifier");
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    throw new SQLFeatureNotSupportedException("getVersionColumns");
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
      throws SQLException {
    throw new SQLFeatureNotSupportedException("getPseudoColumns");
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    throw new SQLFeatureNotSupportedException("getClientInfoProperties");
  }

  // Product, driver and connection.

  public String getDatabaseProductName() { return PRODUCT_NAME; }
  public String getDatabaseProductVersion() { return VERSION; }
  public int getDatabaseMajorVersion() { return MAJOR_VERSION; }
  public int getDatabaseMinorVersion() { return MINOR_VERSION; }
  public String getDriverName() { return DRIVER_NAME; }
  public String getDriverVersion() { return VERSION; }
  public int getDriverMajorVersion() { return MAJOR_VERSION; }
  public int getDriverMinorVersion() { return MINOR_VERSION; }
  public int getJDBCMajorVersion() { return 4; }
  public int getJDBCMinorVersion() { return 2; }
  public String getURL() { return connection.getURL(); }
  /**
   * The handle itself is returned, not a wrapper.
   */
  public Connection getConnection() { return connection; }

  /** The connection property "User", its name matched case-insensitively; null if there is none. */
  public String getUserName() {
    // The first property name in stringPropertyNames order that equals "User" in any case wins;
    // that list includes the defaults of info.
    Properties info = connection.getInfo();
    if (info == null)
      return null;
    for (String name : info.stringPropertyNames()) {
      if (name.equalsIgnoreCase("User"))
        return info.getProperty(name);
    }
    return null;
  }

  // Names and terms.

  public String getIdentifierQuoteString() { return "\""; }
  public String getCatalogTerm() { return "catalog"; }
  public String getSchemaTerm() { return "schema"; }
  public String getProcedureTerm() { return "procedure"; }
  /**
   * The same backslash escape that where() reads in patterns.
   */
  public String getSearchStringEscape() { return "\\"; }
  public String getExtraNameCharacters() { return ""; }
  public String getCatalogSeparator() { return "."; }
  public boolean isCatalogAtStart() { return true; }
  public String getSQLKeywords() { return ""; }
  public String getNumericFunctions() {
    return "ABS,ACOS,ASIN,ATAN,ATN2,CEILING,COS,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
  }
  public String getStringFunctions() { return "ASCII,CHAR,CHAR_LENGTH,CONCAT,LEFT,LEN,LOWER,LTRIM,REPLACE,RIGHT,RTRIM,SUBSTRING,UPPER"; }
  public String getSystemFunctions() { return "SCOPE_IDENTITY"; }
  public String getTimeDateFunctions() { return "DATEADD,DATEDIFF,DATEPART,DAY,GETDATE,MONTH,NOW,YEAR"; }
  /**
   * Identifiers are matched without regard to case, and stored as they were given.
   */
  public boolean supportsMixedCaseIdentifiers() { return false; }
  public boolean storesUpperCaseIdentifiers() { return false; }
  public boolean storesLowerCaseIdentifiers() { return false; }
  public boolean storesMixedCaseIdentifiers() { return true; }
  public boolean supportsMixedCaseQuotedIdentifiers() { return false; }
  public boolean storesUpperCaseQuotedIdentifiers() { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() { return false; }
  public boolean storesMixedCaseQuotedIdentifiers() { return true; }
  public boolean supportsSchemasInDataManipulation() { return true; }
  public boolean supportsSchemasInProcedureCalls() { return true; }
  public boolean supportsSchemasInTableDefinitions() { return false; }
  public boolean supportsSchemasInIndexDefinitions() { return false; }
  public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
  public boolean supportsCatalogsInDataManipulation() { return true; }
  public boolean supportsCatalogsInProcedureCalls() { return true; }
  public boolean supportsCatalogsInTableDefinitions() { return false; }
  public boolean supportsCatalogsInIndexDefinitions() { return false; }
  public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }

  // SQL capabilities.

  public boolean allProceduresAreCallable() { return true; }
  public boolean allTablesAreSelectable() { return true; }
  public boolean isReadOnly() { return false; }
  public boolean nullsAreSortedHigh() { return false; }
  public boolean nullsAreSortedLow() { return true; }
  public boolean nullsAreSortedAtStart() { return false; }
  public boolean nullsAreSortedAtEnd() { return false; }
  public boolean nullPlusNonNullIsNull() { return true; }
  public boolean usesLocalFiles() { return false; }
  public boolean usesLocalFilePerTable() { return false; }
  public boolean supportsAlterTableWithAddColumn() { return false; }
  public boolean supportsAlterTableWithDropColumn() { return false; }
  public boolean supportsColumnAliasing() { return true; }
  public boolean supportsConvert() { return false; }
  public boolean supportsConvert(int fromType, int toType) { return false; }
  public boolean supportsTableCorrelationNames() { return true; }
  public boolean supportsDifferentTableCorrelationNames() { return false; }
  public boolean supportsExpressionsInOrderBy() { return true; }
  public boolean supportsOrderByUnrelated() { return true; }
  public boolean supportsGroupBy() { return true; }
  public boolean supportsGroupByUnrelated() { return false; }
  public boolean supportsGroupByBeyondSelect() { return false; }
  public boolean supportsLikeEscapeClause() { return true; }
  public boolean supportsMultipleResultSets() { return false; }
  public boolean supportsMultipleTransactions() { return false; }
  public boolean supportsNonNullableColumns() { return true; }
  public boolean supportsMinimumSQLGrammar() { return true; }
  public boolean supportsCoreSQLGrammar() { return false; }
  public boolean supportsExtendedSQLGrammar() { return false; }
  public boolean supportsANSI92EntryLevelSQL() { return true; }
  public boolean supportsANSI92IntermediateSQL() { return false; }
  public boolean supportsANSI92FullSQL() { return false; }
  public boolean supportsIntegrityEnhancementFacility() { return false; }
  public boolean supportsOuterJoins() { return true; }
  public boolean supportsFullOuterJoins() { return false; }
  public boolean supportsLimitedOuterJoins() { return true; }
  public boolean supportsPositionedDelete() { return false; }
  public boolean supportsPositionedUpdate() { return false; }
  public boolean supportsSelectForUpdate() { return false; }
  public boolean supportsStoredProcedures() { return true; }
  public boolean supportsSubqueriesInComparisons() { return true; }
  public boolean supportsSubqueriesInExists() { return true; }
  public boolean supportsSubqueriesInIns() { return true; }
  public boolean supportsSubqueriesInQuantifieds() { return false; }
  public boolean supportsCorrelatedSubqueries() { return false; }
  public boolean supportsUnion() { return true; }
  public boolean supportsUnionAll() { return true; }
  public boolean supportsBatchUpdates() { return false; }
  public boolean supportsSavepoints() { return false; }
  public boolean supportsNamedParameters() { return false; }
  public boolean supportsMultipleOpenResults() { return false; }
  public boolean supportsGetGeneratedKeys() { return false; }
  public boolean generatedKeyAlwaysReturned() { return false; }
  public boolean supportsStatementPooling() { return false; }
  public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
  public boolean supportsRefCursors() { return false; }
  public boolean locatorsUpdateCopy() { return false; }
  public int getSQLStateType() { return sqlStateSQL; }
  public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }

  // Transactions.

  public boolean supportsTransactions() { return false; }
  /**
   * Transactions are not supported, so TRANSACTION_NONE is the only level reported.
   */
  public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
  public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_NONE; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
  public boolean supportsDataManipulationTransactionsOnly() { return false; }
  public boolean dataDefinitionCausesTransactionCommit() { return false; }
  public boolean dataDefinitionIgnoredInTransactions() { return false; }
  public boolean supportsOpenCursorsAcrossCommit() { return false; }
  public boolean supportsOpenCursorsAcrossRollback() { return false; }
  public boolean supportsOpenStatementsAcrossCommit() { return false; }
  public boolean supportsOpenStatementsAcrossRollback() { return false; }
  public boolean autoCommitFailureClosesAllResultSets() { return false; }

  // Result sets.

  public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
  public boolean supportsResultSetConcurrency(int type, int concurrency) {
    return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
  }
  public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  public boolean ownUpdatesAreVisible(int type) { return false; }
  public boolean ownDeletesAreVisible(int type) { return false; }
  public boolean ownInsertsAreVisible(int type) { return false; }
  public boolean othersUpdatesAreVisible(int type) { return false; }
  public boolean othersDeletesAreVisible(int type) { return false; }
  public boolean othersInsertsAreVisible(int type) { return false; }
  public boolean updatesAreDetected(int type) { return false; }
  public boolean deletesAreDetected(int type) { return false; }
  public boolean insertsAreDetected(int type) { return false; }

  // Limits: 0 means no limit.

  public int getMaxBinaryLiteralLength() { return 0; }
  public int getMaxCharLiteralLength() { return 0; }
  /**
   * Only column and table names have a stated limit of 255; the other limits are 0, which means no
   * limit.
   */
  public int getMaxColumnNameLength() { return 255; }
  public int getMaxColumnsInGroupBy() { return 0; }
  public int getMaxColumnsInIndex() { return 0; }
  public int getMaxColumnsInOrderBy() { return 0; }
  public int getMaxColumnsInSelect() { return 0; }
  public int getMaxColumnsInTable() { return 0; }
  public int getMaxConnections() { return 0; }
  public int getMaxCursorNameLength() { return 0; }
  public int getMaxIndexLength() { return 0; }
  public int getMaxSchemaNameLength() { return 0; }
  public int getMaxProcedureNameLength() { return 0; }
  public int getMaxCatalogNameLength() { return 0; }
  public int getMaxRowSize() { return 0; }
  public boolean doesMaxRowSizeIncludeBlobs() { return false; }
  public int getMaxStatementLength() { return 0; }
  public int getMaxStatements() { return 0; }
  public int getMaxTableNameLength() { return 255; }
  public int getMaxTablesInSelect() { return 0; }
  public int getMaxUserNameLength() { return 0; }
  public long getMaxLogicalLobSize() { return 0; }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only interfaces this class itself implements can be unwrapped; the connection handle is
    // never returned here.
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
