/*
 * Adapts the base dialect to Snowflake. It turns on reconnect and metadata caching, rewrites bare
 * rename-table targets, supplies a fixed type table with an optional UUID entry, reads column
 * metadata from sys_tablecolumns, creates temp tables with CREATE ... LIKE, and maps VARIANT to
 * its own type code. getTypeCode and the VARIANT entry in getTypeInfo both use 65536, so column
 * metadata and the type table agree.
 */
package BelriVel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SnowflakeDialect extends BaseDialect {

   public SnowflakeDialect(ConnectionProperties config) {
      super(config);
   }

   @Override
   public SessionOptions getSessionOptions() {
      // Assigns the inherited options field, so the changes persist on the dialect and are not
      // only returned.
      options = super.getSessionOptions();
      options.autoReconnect = true;
      options.cacheMetadata = true;
      return options;
   }

   @Override
   public String toSql(RecordSource source) throws Exception {
      if(source instanceof AlterStatement) {
         AlterStatement alter = (AlterStatement) source;
         if(alter.getStatement().getType() == AlterActionType.RENAME_TABLE) {
            Query original = alter.getQuery();
            Query to = ((RenameTableAction) alter.getStatement()).getTarget();
            // A rename target with neither table name nor schema is rebuilt from the original's
            // table name and schema plus the target's name before the SQL is produced.
            if(OsUtils.isBlank(to.getTableName()) &&
               OsUtils.isBlank(to.getSchema()))
            {
               String toTable = to.getName();
               alter.setAction(new RenameTableAction(Query.builder(original.getTableName(),
                  original.getSchema(), toTable).build()));
            }
         }

         // The alter statement, with its action possibly replaced above, is rendered by the base
         // dialect.
         return super.toSql(alter);
      }
      else {
         return super.toSql(source);
      }
   }

   @Override
   protected Vector getTypeInfo() throws SQLException {
      Vector types = new Vector();
      SqlTypeInfo t;

      //----------string-------------------------------
      //varchar
      t = new SqlTypeInfo();
      t.typeName = "VARCHAR";
      t.dataType = Types.VARCHAR;
      t.precision = 16777216;
      t.createFormat = "VARCHAR";
      t.createParams = null;
      t.localTypeName = "VARCHAR";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);
      //char
      t = new SqlTypeInfo();
      t.typeName = "CHAR";
      t.dataType = Types.CHAR;
      t.precision = Integer.MAX_VALUE;
      t.createFormat = "CHAR({0})";
      t.createParams = "length";
      t.localTypeName = "CHAR";
      t.preferred = false;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //----------Variant------------------------------
      t = new SqlTypeInfo();
      t.typeName = "VARIANT";
      // Uses 65536 for both base and data type, the same value getTypeCode returns for VARIANT.
      t.baseType = 65536;
      t.dataType = 65536;
      t.precision = Integer.MAX_VALUE;
      t.createFormat = "VARIANT";
      t.createParams = "length";
      t.localTypeName = "VARIANT";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      t.flags |= 2;
      types.add(t);

      //----------bool-------------------------------
      t = new SqlTypeInfo();
      t.typeName = "BIT";
      t.dataType = Types.BOOLEAN;
      t.precision = 1;
      t.createFormat = "BIT";
      t.createParams = null;
      t.localTypeName = "BIT";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //-------------------Blob---------------------
      //binary
      t = new SqlTypeInfo();
      t.typeName = "BINARY";
      t.dataType = Types.BINARY;
      t.precision = 8388608;
      t.createFormat = "BINARY({0})";
      t.createParams = "length";
      t.localTypeName = "BINARY";
      t.preferred = false;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //varbinary
      t = new SqlTypeInfo();
      t.typeName = "VARBINARY";
      t.dataType = Types.VARBINARY;
      t.precision = 8388608;
      t.createFormat = "VARBINARY({0})";
      t.createParams = "length";
      t.localTypeName = "VARBINARY";
      t.preferred = false;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //----------number-------------------------------
      //bigint
      t = new SqlTypeInfo();
      t.typeName = "BIGINT";
      t.dataType = Types.BIGINT;
      t.precision = 19;
      t.createFormat = "BIGINT";
      t.createParams = null;
      t.localTypeName = "BIGINT";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //integer
      t = new SqlTypeInfo();
      t.typeName = "INTEGER";
      t.dataType = Types.INTEGER;
      t.precision = 10;
      t.createFormat = "INTEGER";
      t.createParams = null;
      t.localTypeName = "INTEGER";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //smallint
      t = new SqlTypeInfo();
      t.typeName = "SMALLINT";
      t.dataType = Types.SMALLINT;
      t.precision = 5;
      t.createFormat = "SMALLINT";
      t.createParams = null;
      t.localTypeName = "SMALLINT";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //float
      t = new SqlTypeInfo();
      t.typeName = "FLOAT";
      t.dataType = Types.FLOAT;
      t.precision = 24;
      t.createFormat = "FLOAT";
      t.createParams = null;
      t.localTypeName = "FLOAT";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //double
      t = new SqlTypeInfo();
      t.typeName = "DOUBLE";
      t.dataType = Types.DOUBLE;
      t.precision = 53;
      t.createFormat = "DOUBLE";
      t.createParams = null;
      t.localTypeName = "DOUBLE";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //decimal
      t = new SqlTypeInfo();
      t.typeName = "DECIMAL";
      t.dataType = Types.DECIMAL;
      t.precision = 38;
      t.createFormat = "DECIMAL({0},{1})";
      t.createParams = "precision, scale";
      t.localTypeName = "DECIMAL";
      t.preferred = true;
      // DECIMAL is the only number entry marked not mappable; its default precision 38 and scale 0
      // fill the {0} and {1} of createFormat.
      t.mappable = false;
      t.defaultPrecision = "38";
      t.defaultScale = "0";
      types.add(t);

      //----------date-------------------------------
      //date
      t = new SqlTypeInfo();
      t.typeName = "DATE";
      t.dataType = Types.DATE;
      t.precision = 3;
      t.createFormat = "DATE";
      t.createParams = null;
      t.localTypeName = "DATE";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //time
      t = new SqlTypeInfo();
      t.typeName = "TIME";
      t.dataType = Types.TIME;
      t.precision = 5;
      t.createFormat = "TIME";
      t.createParams = null;
      t.localTypeName = "TIME";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //timestamp
      t = new SqlTypeInfo();
      t.typeName = "TIMESTAMP_LTZ";
      // TIMESTAMP_LTZ gets its own data type code with TIMESTAMP as its base type, which keeps it
      // apart from TIMESTAMP_NTZ, whose data type is Types.TIMESTAMP itself.
      t.dataType = 132184;
      t.baseType = Types.TIMESTAMP;
      t.precision = 8;
      t.createFormat = "TIMESTAMP_LTZ";
      t.createParams = null;
      t.localTypeName = "TIMESTAMP_TZ";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);
      //timestamp
      t = new SqlTypeInfo();
      t.typeName = "TIMESTAMP_NTZ";
      t.dataType = Types.TIMESTAMP;
      t.precision = 8;
      t.createFormat = "TIMESTAMP_NTZ";
      t.createParams = null;
      t.localTypeName = "TIMESTAMP";
      t.preferred = true;
      t.mappable = true;
      t.defaultPrecision = null;
      t.defaultScale = null;
      types.add(t);

      //---------------------------------------------------------
      ResultSet rs;
      try {
         rs = connection.getMetaData().getTypeInfo();
      }
      catch(Exception ex) {
         // Metadata failure is not fatal; callers still get the fixed type list, just without the
         // UUID check.
         return types;
      }

      List typeList = new ArrayList();
      if(rs != null) {
         while(rs.next()) {
            // Names are upper-cased so the UUID check below matches whatever case the driver
            // reports.
            typeList.add(rs.getString("TYPE_NAME").toUpperCase());
         }
         rs.close();
      }

      //---------UUID-----------------
      if(typeList.contains("UUID")) {
         //varchar-type
         t = new SqlTypeInfo();
         t.typeName = "VARCHAR";
         t.dataType = 66647;
         t.baseType = Types.VARCHAR;
         t.precision = 16;
         t.createFormat = "VARCHAR";
         t.createParams = null;
         t.localTypeName = "UUID";
         t.preferred = false;
         t.mappable = false;
         t.defaultPrecision = null;
         t.defaultScale = null;
         types.add(t);
      }

      return types;
   }

   @Override
   public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
      ensureOpen();

      log(OsUtils.formatMessage("Invoking getColumns({0}, {1}, {2})", new String[] {catalog, schema, table}), 2);

      StringBuilder sb = new StringBuilder();
      ParamList params = new ParamList();

      if(catalog != null) {
         if(sb.length() == 0) {
            sb.append(" WHERE ");
         }
         sb.append(" CatalogName = ?");
         params.add(new NamedParam("catalog", catalog));
      }

      if(schema != null) {
         if(sb.length() == 0) {
            sb.append(" WHERE ");
         }
         else {
            sb.append(" AND ");
         }

         sb.append(" SchemaName = ?");
         params.add(new NamedParam("schema", schema));
      }

      if(table != null) {
         if(sb.length() == 0) {
            sb.append(" WHERE ");
         }
         else {
            sb.append(" AND ");
         }

         sb.append(" TableName = ?");
         params.add(new NamedParam("table", table));
      }

      String sql = "SELECT * FROM sys_tablecolumns" + sb.toString();
      return executeColumnQuery(sql, params);
   }

   /**
    * The finally block closes the cursor whether reading succeeds or throws.
    */
   private ColumnInfo[] executeColumnQuery(String sql, ParamList params) throws Exception {
      ResultCursor rs = null;

      try {
         rs = executeQuery(sql, params);
         ColumnInfo[] columns = readColumns(rs);

         log("Success getColumns. columnCount:" + columns.length, 5);

         return columns;
      }
      finally {
         if(rs != null) {
            rs.close();
         }
      }
   }

   /**
    * Turns each row into a ColumnInfo, using the defaults given when a field is absent, such as
    * DataType -99, Ordinal -1 and IsNullable true.
    */
   private ColumnInfo[] readColumns(ResultCursor rs) throws Exception {
      final List columns = new ArrayList();

      if(columns != null) {
         while(rs.next()) {
            String catalog = rs.getString("CatalogName", "");
            String schema = rs.getString("SchemaName", "");
            String table = rs.getString("TableName", "");
            String column = rs.getString("ColumnName", "");
            int typeId = rs.getInt("DataType", -99);
            int length = rs.getInt("Length", 0);
            int numericScale = rs.getInt("NumericScale", 0);
            boolean nullable = rs.getBoolean("IsNullable", true);
            String description = rs.getString("Description", "");
            int ordinal = rs.getInt("Ordinal", -1);
            boolean autoIncrement = rs.getBoolean("IsAutoIncrement", false);

            boolean generated = rs.getBoolean("IsGeneratedColumn", false);
            boolean readOnly = rs.getBoolean("IsReadOnly", false);
            boolean isKey = rs.getBoolean("IsKey", false);
            int numPrecision = rs.getInt("NumericPrecision", 0);
            boolean isHidden = rs.getBoolean("IsHidden", false);

            String internalType = rs.getString("InternalType", "");

            // Flat key/value list: SystemDataType maps to the raw InternalType, and
            // RealDbExtendDataType maps to the code from getTypeCode, which is 65536 for VARIANT.
            List extendedProperties = new ArrayList();
            extendedProperties.add("SystemDataType");
            extendedProperties.add(internalType);
            extendedProperties.add("RealDbExtendDataType");
            extendedProperties.add(getTypeCode(internalType, typeId) + "");

            ColumnInfo info = new ColumnInfo(ordinal, catalog, schema, table, column, typeId, 0,length,
                    numPrecision, numericScale, generated, true,
                     isHidden, nullable, readOnly, isKey, autoIncrement, description, null, extendedProperties);

            log(OsUtils.formatMessage("ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}",
                new String[] { info.getCatalog(), info.getSchema(), info.getColumnName(), info.getTypeName(), info.getTypeCode() + "",
                    info.getSize() + "", info.getPrecision() + "", info.getScale() + "", info.isKey() + "" }), 2);

            columns.add(info);
         }
      }

      return (ColumnInfo[]) columns.toArray(new ColumnInfo[columns.size()]);
   }

   @Override
   public String getTempKeyword(boolean local) throws Exception {
      // The result depends only on the server's major version: 21 or above gives "LOCAL TEMP",
      // anything lower gives "TEMP".
      ServerInfo server = getServerVersion();
      if(server.major >= 21) {
         return "LOCAL TEMP";
      }
      else {
         return "TEMP";
      }
   }

   @Override
   public Query createTempTable(Query original, Query temp, boolean clear, ExecOptions options) throws Exception {
      // Names are normalized and temp is rebuilt before use, so the DROP and CREATE below both use
      // the same rendered SQL name.
      String tempTable = normalize(temp.getName());
        temp = Query.builder(normalize(temp.getTableName()), normalize(temp.getSchema()),
           tempTable).build();

      String tempTableDesc = toSql(temp);

      // With clear set, the temp table is dropped first; a drop failure is only logged at level 2,
      // so creation is still attempted.
      if(clear) {
         String sql = OsUtils.format("DROP TABLE IF EXISTS {0}", tempTableDesc);
         NativeQuery query = new NativeQuery(sql, null, StatementKind.UNKNOWN);

         try {
            execute(new ExecuteRequest(query, 1), null, 0);
         }
         catch(Exception ex) {
            logFormatted(2, "Unable to drop the temp table[{0}], error: {1}", new Object[] {tempTableDesc, OsUtils.describe(ex)});
         }
      }

      try {
         // Both names must be present; the exception thrown here is rewrapped by the catch below
         // like any other failure.
         if(original == null || OsUtils.isBlank(original.getName()) || temp == null || OsUtils.isBlank(temp.getName())) {
            throw new Exception("Lack of the original table name or temp table name.");
         }

        ServerInfo server = getServerVersion();
         String tempKey = getTempKeyword(true);
         String sqlForCreate = OsUtils.formatMessage("CREATE {0} TABLE {1} LIKE {2}",
             new String[]{tempKey, toSql(temp),  toSql(original)});

         // Wraps the statement in NATIVEEXECUTE with inner double quotes escaped, e.g. CREATE
         // LOCAL TEMP TABLE "t" LIKE "o" becomes NATIVEEXECUTE "CREATE LOCAL TEMP TABLE \"t\" LIKE
         // \"o\"".
         sqlForCreate = "NATIVEEXECUTE \"" + sqlForCreate.replace("\"", "\\\"") + "\"";
         NativeQuery query = new NativeQuery(sqlForCreate, null, StatementKind.UNKNOWN);
         execute(new ExecuteRequest(query, 1), null, 0, resultHolder, true);

         return temp;
      }
      catch(Exception ex) {
         // Any failure is reported as a dialect error carrying the temp table's SQL string, or
         // empty if temp is null, and the cause's description.
         throw ErrorMessageCatalog.createException(getDialectName(), "Failed to create the temp table '{0}'. Error message: [{1}].",
             new Object[] { temp == null ? "" : temp.toSqlString(), OsUtils.describe(ex) });
      }
   }

   @Override
   protected int getTypeCode(String type, int dataType) {
      if(OsUtils.equalsIgnoreCase("VARIANT", type)) {
         return 65536;
      }

      return super.getTypeCode(type, dataType);
   }

}
