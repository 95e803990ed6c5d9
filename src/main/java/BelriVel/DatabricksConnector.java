/*
 * Adapts the shared dialect to Databricks. initialize first decides whether the server takes
 * TIMESTAMP_NTZ and then builds the type table from that decision. buildSql rewrites table
 * statements and add-column statements. execute adjusts a copy of the execution options before
 * handing off to the base class. The server version is read once with SELECT VERSION() and cached
 * in serverVersion, and the TIMESTAMP_NTZ check during initialize may be the first caller to
 * trigger that query.
 */
package BelriVel;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * SQL dialect for Databricks connections.
 */
public class DatabricksConnector extends BaseDialect {

   /**
    * Set only in initialize. buildTypeInfos reads it to decide whether the TIMESTAMP_NTZ entry is
    * added.
    */
   private boolean useNtzTimestamp = false;


   public DatabricksConnector(ConnectionProperties ccfg) {
      super(ccfg);
   }


   @Override
   protected void initialize(boolean init) throws Exception {
      super.initialize(init);
      // This flag must be computed before buildTypeInfos, which reads it. Swapping the two lines
      // would always leave TIMESTAMP_NTZ out, because the field starts false.
      this.useNtzTimestamp = supportsTimestampNtz();
      this.typeInfos = buildTypeInfos();
   }


   @Override
   public SessionOptions getSessionOptions() {
      // Takes the base options on every call, stores them in the shared options field and forces
      // enabled to true, so callers receive the very object the dialect keeps.
      this.options = super.getSessionOptions();
      this.options.enabled = true;

      return this.options;
   }


   @Override
   public String buildSql(RecordSource recordSource) throws Exception {
      String sql;

      if (recordSource instanceof TableStatement) {
         TableStatement st = (TableStatement)recordSource;
         // A name equal to TEMP or TEMPORARY, ignoring case, is blanked before generation, so that
         // word never reaches the generated SQL as a name.
         String tname = st.getName();
         if (StringUtil.equalsIgnoreCase(tname, "TEMP") || StringUtil.equalsIgnoreCase(tname, "TEMPORARY"))
            st.setName("");
         NativeQuery nq = new NativeQuery(recordSource);
         // The listener sees a NativeQuery wrapping the statement before any SQL is generated.
         // With no listener, the step is skipped.
         if (this.listener != null)
            this.listener.onQuery(nq);

         // The builder copies the statement's simple flag, and the generator created from it is
         // also bound to this.connection.
         SqlBuilder builder = new SqlBuilder(this.connection);
         builder.setSimple(recordSource.isSimple());
         SqlGenerator generator = SqlGenerator.create(builder);
         generator.setConnection(this.connection);
         sql = generator.generate(recordSource);
      }
      else if ((recordSource instanceof AlterStatement) && ((AlterStatement)recordSource).getAction().getType() == AlterActionType.ADD_COLUMN) {
         sql = super.buildSql(recordSource);
         // Wraps the added columns in COLUMN ( ... ). For ALTER TABLE t ADD c INT, the uppercased
         // copy finds " ADD " at 13, the cut falls at 18, and the result is ALTER TABLE t ADD
         // COLUMN (c INT). The search runs on an uppercased copy so that a lowercase add also
         // matches, while the slices are taken from the original text.
         String upper = sql.toUpperCase();
         int pos = upper.indexOf(" ADD ");
         if (pos > 0)
            sql = sql.substring(0, pos + 5) + "COLUMN (" + sql.substring(pos + 5) + ")";
         else
            sql = super.buildSql(recordSource);
      }
      else {
         sql = super.buildSql(recordSource);
      }

      return sql;
   }


   private boolean supportsTimestampNtz() throws Exception {
      // A configured httppath containing endpoints or warehouses is enough to report support,
      // without a round trip to the server.
      String httpPath = (String)getProperties().get("httppath");
      if (!StringUtil.isEmpty(httpPath) && (httpPath.contains("endpoints") || httpPath.contains("warehouses")))
         return true;

      // Otherwise support needs server version 3.4 or later: 3.3 gives false, while 3.4 and 4.0
      // give true. A null version, from a failed query, gives false.
      ServerVersion version = getServerVersion();
      if (version != null && (version.major > 3 || version.major == 3 && version.minor >= 4))
         return true;

      return false;
   }


   /**
    * Returns true if specified URL is a Databricks URL.
    */
   public static boolean isDatabricksUrl(String url) {
      // A null or empty URL returns false before any substring test runs.
      return !StringUtil.isEmpty(url) && (StringUtil.contains(url, "databricks") || StringUtil.contains(url, "cdata.jdbc.databricks.DatabricksDriver"));
   }


   @Override
   protected Vector buildTypeInfos() throws SQLException {
      // Builds a new list on each call, one SqlTypeInfo per entry in a fixed order. TIMESTAMP_NTZ
      // is included only when useNtzTimestamp is set.
      SqlTypeInfo type;
      Vector<SqlTypeInfo> infos = new Vector<>();

      // VARCHAR
      type = new SqlTypeInfo();
      type.typeName = "VARCHAR";
      type.typeCode = Types.VARCHAR;
      type.precision = Integer.MAX_VALUE;
      type.createFormat = "VARCHAR";
      type.createParams = "length";
      type.localTypeName = "VARCHAR";
      type.caseSensitive = false;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // STRING
      type = new SqlTypeInfo();
      type.typeName = "STRING";
      // STRING reports CHAR as its type code but VARCHAR as its SQL data type, and it is created
      // as CHAR.
      type.sqlDataType = Types.VARCHAR;
      type.typeCode = Types.CHAR;
      type.precision = Integer.MAX_VALUE;
      type.createFormat = "CHAR";
      type.createParams = "length";
      type.localTypeName = "CHAR";
      type.caseSensitive = false;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // BIT
      type = new SqlTypeInfo();
      type.typeName = "BIT";
      type.typeCode = Types.BOOLEAN;
      type.precision = 1;
      type.createFormat = "BIT";
      type.createParams = null;
      type.localTypeName = "BIT";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // BINARY
      type = new SqlTypeInfo();
      type.typeName = "BINARY";
      type.typeCode = Types.BINARY;
      type.precision = Integer.MAX_VALUE;
      type.createFormat = "BINARY";
      type.createParams = null;
      type.localTypeName = "BINARY";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // VARBINARY
      type = new SqlTypeInfo();
      // VARBINARY shares the BINARY type name and create format with the entry above. Only its
      // type code and local name differ.
      type.typeName = "BINARY";
      type.typeCode = Types.VARBINARY;
      type.precision = Integer.MAX_VALUE;
      type.createFormat = "BINARY";
      type.createParams = null;
      type.localTypeName = "VARBINARY";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // BIGINT
      type = new SqlTypeInfo();
      type.typeName = "BIGINT";
      type.typeCode = Types.BIGINT;
      // Integer precisions are the digit counts of the widest value: 19 for BIGINT, 10 for INTEGER
      // and 5 for SMALLINT.
      type.precision = 19;
      type.createFormat = "BIGINT";
      type.createParams = null;
      type.localTypeName = "BIGINT";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // INTEGER
      type = new SqlTypeInfo();
      type.typeName = "INTEGER";
      type.typeCode = Types.INTEGER;
      type.precision = 10;
      type.createFormat = "INTEGER";
      type.createParams = null;
      type.localTypeName = "INTEGER";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // SMALLINT
      type = new SqlTypeInfo();
      type.typeName = "SMALLINT";
      type.typeCode = Types.SMALLINT;
      type.precision = 5;
      type.createFormat = "SMALLINT";
      type.createParams = null;
      type.localTypeName = "SMALLINT";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // FLOAT
      type = new SqlTypeInfo();
      type.typeName = "FLOAT";
      type.typeCode = Types.FLOAT;
      // FLOAT and DOUBLE precisions are the significand bit counts of the IEEE single and double
      // formats, 24 and 53.
      type.precision = 24;
      type.createFormat = "FLOAT";
      type.createParams = null;
      type.localTypeName = "FLOAT";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // DOUBLE
      type = new SqlTypeInfo();
      type.typeName = "DOUBLE";
      type.typeCode = Types.DOUBLE;
      type.precision = 53;
      type.createFormat = "DOUBLE";
      type.createParams = null;
      type.localTypeName = "DOUBLE";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // DECIMAL
      type = new SqlTypeInfo();
      type.typeName = "DECIMAL";
      type.typeCode = Types.DECIMAL;
      type.precision = 38;
      // The create format takes precision as {0} and scale as {1}, so precision 10 and scale 2
      // give DECIMAL(10,2). Both values range from 0 to 38.
      type.createFormat = "DECIMAL({0},{1})";
      type.createParams = "precision, scale";
      type.localTypeName = "DECIMAL";
      type.caseSensitive = true;
      type.nullable = false;
      type.maxScale = "38";
      type.minScale = "0";
      type.maxPrecision = "38";
      type.minPrecision = "0";
      infos.add(type);

      // DATE
      type = new SqlTypeInfo();
      type.typeName = "DATE";
      type.typeCode = Types.DATE;
      type.precision = 3;
      type.createFormat = "DATE";
      type.createParams = null;
      type.localTypeName = "DATE";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // TIME
      type = new SqlTypeInfo();
      type.typeName = "TIME";
      type.typeCode = Types.TIME;
      type.precision = 5;
      type.createFormat = "TIME";
      type.createParams = null;
      type.localTypeName = "TIME";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // TIMESTAMP
      type = new SqlTypeInfo();
      type.typeName = "TIMESTAMP";
      type.typeCode = 132184;
      // This entry keeps the plain TIMESTAMP create name, while its SQL data type is
      // Types.TIMESTAMP and its local name is TIMESTAMP_TZ.
      type.sqlDataType = Types.TIMESTAMP;
      type.precision = 8;
      type.createFormat = "TIMESTAMP";
      type.createParams = null;
      type.localTypeName = "TIMESTAMP_TZ";
      type.caseSensitive = true;
      type.nullable = true;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      // TIMESTAMP (No timezone)
      if (this.useNtzTimestamp) {
         type = new SqlTypeInfo();
         type.typeName = "TIMESTAMP_NTZ";
         type.typeCode = Types.TIMESTAMP;
         type.sqlDataType = Types.TIMESTAMP;
         type.precision = 8;
         type.createFormat = "TIMESTAMP_NTZ";
         type.createParams = null;
         type.localTypeName = "TIMESTAMP";
         type.caseSensitive = true;
         type.nullable = true;
         type.maxScale = null;
         type.minScale = null;
         infos.add(type);
      }

      // UUID
      type = new SqlTypeInfo();
      type.typeName = "UUID";
      type.typeCode = 66647;
      // Precision 16 matches the 16-byte size of a UUID.
      type.precision = 16;
      type.createFormat = "UUID";
      type.createParams = null;
      type.localTypeName = "UUID";
      type.caseSensitive = false;
      type.nullable = false;
      type.maxScale = null;
      type.minScale = null;
      infos.add(type);

      return infos;
   }


   @Override
   public ServerVersion getServerVersion() throws Exception {
      // Caches the first non-null result. When the query fails and returns null, the next call
      // queries again.
      if (this.serverVersion == null) {
         this.serverVersion = queryServerVersion();
      }

      return this.serverVersion;
   }


   private ServerVersion queryServerVersion() throws ConnectorException {
      SqlStatement ss = null;
      Plan plan= null;
      try {
         // The version comes from a one-row SELECT VERSION() run through createStatement and
         // prepare.
         NativeQuery nq = NativeQuery.of("SELECT VERSION();");
         ExecuteRequest request = new ExecuteRequest(nq, 1);
         ss = createStatement(request);
         plan = prepare(ss, null, 0);

         if (plan.hasRows()) {
            String strVal = (String)plan.getValue(0);
            log(5, "Current server version: {0}", new Object[] { strVal });
            // Only the first five characters are split on dots. A value starting 3.4.1 yields 3, 4
            // and 1, so the version becomes major 3, minor 4. A string shorter than five
            // characters makes substring throw, which the catch below logs before null is
            // returned.
            String[] numbers = StringUtil.split(strVal.substring(0, 5), '.');
            return new ServerVersion(StringUtil.parseInt(numbers[0]), StringUtil.parseInt(numbers[1]));
         }
      }
      catch (Exception ex) {
         // Any failure is logged at level 2 and becomes a null version instead of an exception.
         log(2, "Getting Databricks version is failed. error: {0}", new Object[] { StringUtil.describe(ex) });
      } finally {
         // The plan is closed before the statement. Close errors are ignored, so they cannot
         // replace the returned version or the logged failure.
         if (plan != null)
            try {
               plan.close();
            }
            catch (Exception ex) {}

         if (ss != null)
            try {
               ss.close();
            }
            catch (Exception ex) {}
      }

      // Reached on any failure and also when the query returns no rows.
      return null;
   }


   @Override
   public ExecutionResult execute(Plan plan, Query query, ExecOptions options) throws Exception {
      // Works on a copy, so the caller's options are left unchanged.
      ExecOptions opts = options.copy();
      if (opts.hasOption(1)) {
         if (opts.hasFlag(32)) {
            // In two's complement, -33 equals ~32, so this clears only bit 32 and keeps every
            // other flag. The -17 below clears bit 16 the same way. Both happen only when option 1
            // is set, and each cleared flag is logged at level 2.
            opts.flags &= -33;
            log(2, Messages.bundle.get(getLocale()), "The column data type alteration is disabled.", new Object[0]);
         }
         if (opts.hasFlag(16)) {
            opts.flags &= -17;
            log(2, Messages.bundle.get(getLocale()), "The column size alteration is disabled.", new Object[0]);
         }
      }

      // A mode of 0 with at least one key column is raised to 1 on the copy. Null or empty
      // keyColumns leave the mode as given.
      if (options.mode == 0 && options.keyColumns != null && options.keyColumns.length > 0)
         opts.mode = 1;

      return super.execute(plan, query, opts);
   }
}
