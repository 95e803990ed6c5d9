// Stand-in for the JDBC drivers of the products the caching dialects front (Databricks, Snowflake, SAP HANA, Sybase,
// Kafka, Parquet, Avro, CSV, CDS, Dynamics 365, Sage Intacct, Salesforce): it does their work on an H2 database.

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Answers jdbc:&lt;product&gt;:Database=&lt;H2 database&gt;;... (default mem:&lt;product&gt;) on H2 (org.h2.Driver on the
 * class path): the products' type names VARIANT, TIMESTAMP_LTZ and TIMESTAMP_NTZ are domains, their system table
 * sys_tablecolumns a view of H2's catalog, NATIVEEXECUTE "sql" runs the sql, CREATE ... TABLE t LIKE s copies the
 * columns of s, VERSION() is H2's version. It keeps the statements it prepared and its commits, each "product: sql".
 */
public final class TargetDriverStub implements Driver {
    private static final String[] PRODUCTS = { "databricks", "snowflake", "saphana", "sybase", "kafka", "parquet", "avro", "csv", "cds",
            "dynamics365", "sageintacct", "salesforce" };
    private static final List<String> STATEMENTS = Collections.synchronizedList(new ArrayList<String>());

    static {
        try {
            DriverManager.registerDriver(new TargetDriverStub());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static List<String> getStatements() {
        return STATEMENTS;
    }

    private static String product(String url) {
        for (String p : PRODUCTS)
            if (url != null && url.toLowerCase().startsWith("jdbc:" + p + ":"))
                return p;
        return null;
    }

    static String translate(String sql) {
        if (sql.startsWith("NATIVEEXECUTE \""))
            sql = sql.substring(15, sql.length() - 1).replace("\\\"", "\"");
        return sql.replaceFirst("(?is)^CREATE (LOCAL )?TEMP (TABLE .+) LIKE (.+)$", "CREATE LOCAL TEMPORARY $2 AS SELECT * FROM $3 WITH NO DATA")
                .replaceAll("(?i)\\bVERSION\\(\\)", "H2VERSION()");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        final String product = product(url);
        if (product == null)
            return null;
        String db = "mem:" + product;
        for (String pair : url.substring(url.indexOf(':', 5) + 1).split(";"))
            if (pair.toLowerCase().startsWith("database="))
                db = pair.substring(9);
        final Connection h2;
        try {
            h2 = ((Driver) Class.forName("org.h2.Driver").getDeclaredConstructor().newInstance())
                    .connect("jdbc:h2:" + db + (db.startsWith("mem:") ? ";DB_CLOSE_DELAY=-1" : ""), new Properties());
        } catch (ReflectiveOperationException e) {
            throw new SQLException("H2 (org.h2.Driver) is not on the class path.", e);
        }
        try (Statement st = h2.createStatement()) {
            st.execute("CREATE DOMAIN IF NOT EXISTS VARIANT AS VARCHAR");
            st.execute("CREATE DOMAIN IF NOT EXISTS TIMESTAMP_LTZ AS TIMESTAMP WITH TIME ZONE");
            st.execute("CREATE DOMAIN IF NOT EXISTS TIMESTAMP_NTZ AS TIMESTAMP");
            // ISKEY, ISREADONLY and ISHIDDEN are FALSE for every column, so a primary-key column
            // is not reported as a key here, unlike the drivers imitated, whose sys_tablecolumns
            // marks key columns.
            st.execute("CREATE OR REPLACE VIEW SYS_TABLECOLUMNS AS SELECT TABLE_CATALOG CATALOGNAME, TABLE_SCHEMA SCHEMANAME,"
                    + " TABLE_NAME TABLENAME, COLUMN_NAME COLUMNNAME, CASE DATA_TYPE WHEN 'CHARACTER VARYING' THEN 12 WHEN 'INTEGER' THEN 4"
                    + " WHEN 'BIGINT' THEN -5 WHEN 'BOOLEAN' THEN 16 WHEN 'TIMESTAMP' THEN 93 WHEN 'TIMESTAMP WITH TIME ZONE' THEN 2014"
                    + " WHEN 'DOUBLE PRECISION' THEN 8 WHEN 'NUMERIC' THEN 2 WHEN 'DATE' THEN 91 ELSE 1111 END DATATYPE,"
                    + " COALESCE(DOMAIN_NAME, DATA_TYPE) DATATYPENAME, CHARACTER_MAXIMUM_LENGTH LENGTH, NUMERIC_PRECISION NUMERICPRECISION,"
                    + " NUMERIC_SCALE NUMERICSCALE, IS_NULLABLE = 'YES' ISNULLABLE, REMARKS DESCRIPTION, ORDINAL_POSITION ORDINAL,"
                    + " IS_IDENTITY = 'YES' ISAUTOINCREMENT, IS_GENERATED <> 'NEVER' ISGENERATEDCOLUMN, FALSE ISREADONLY, FALSE ISKEY,"
                    + " FALSE ISHIDDEN, COALESCE(DOMAIN_NAME, DATA_TYPE) INTERNALTYPE FROM INFORMATION_SCHEMA.COLUMNS");
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, (proxy, method, args) -> {
            if (method.getName().equals("prepareStatement")) {
                STATEMENTS.add(product + ": " + args[0]);
                args[0] = translate((String) args[0]);
            } else if (method.getName().equals("commit")) {
                STATEMENTS.add(product + ": COMMIT");
            }
            try {
                return method.invoke(h2, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return product(url) != null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
