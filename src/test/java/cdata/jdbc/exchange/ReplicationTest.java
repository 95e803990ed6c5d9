/*
 * Runs REPLICATE, CACHE and CHECKCACHE statements through the exchange driver against the server
 * from JdbcTests.startEws, and checks what arrives in the cache database. Cache databases are
 * in-memory H2 databases, reached either directly or through TargetDriverStub, which the driver
 * loads by class name and which stores its SQL under jdbc:h2:mem:<product>. Each test opens a
 * second connection to the same H2 database to read what the driver wrote. Expected row strings
 * join each row's columns with '|'.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * REPLICATE, CACHE, CHECKCACHE and Table#CACHE through the driver against the EWS stand-in: into H2, and through
 * the stand-in driver stubs/TargetDriverStub into each dialect's product (reached by reflection, package-less).
 */
public class ReplicationTest {
    /**
     * Server handle shared by every test; it is started once before all tests and stopped after
     * them.
     */
    private static Object stub;
    private static String url;

    @BeforeAll
    public static void start() throws Exception {
        stub = JdbcTests.startEws();
        url = JdbcTests.jdbcUrl(stub);
    }

    @AfterAll
    public static void stop() throws Exception {
        JdbcTests.stop(stub);
    }

    /**
     * The cache properties are appended as-is to the URL from JdbcTests.jdbcUrl, so each cache
     * string ends with ';' to keep the URL well formed.
     */
    private static Connection connect(String cache) throws SQLException {
        return DriverManager.getConnection(url + cache);
    }

    private static String rows(Connection c, String sql) throws SQLException {
        return JdbcTests.rows(c, sql).toString();
    }

    @Test
    public void replicateCreatesTheTableThenUpdatesChangedRowsAndAddsNewOnes() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database open after the driver's own connection
        // closes, so the test's h2 connection sees the same tables.
        try (Connection c = connect("CacheDriver=org.h2.Driver;CacheConnection='jdbc:h2:mem:repl;DB_CLOSE_DELAY=-1';");
                Statement st = c.createStatement(); Connection h2 = DriverManager.getConnection("jdbc:h2:mem:repl")) {
            // A first REPLICATE creates the Inbox table and copies all 12 mailbox rows.
            assertEquals(12, st.executeUpdate("REPLICATE Inbox"));
            // ORDER BY 1 sorts by column name, so the expected types appear in alphabetical order
            // of the four columns.
            assertEquals("[DateTimeReceived|TIMESTAMP, IsRead|BOOLEAN, ItemId|CHARACTER VARYING, Size|INTEGER]", rows(h2, "SELECT COLUMN_NAME, DATA_TYPE FROM "
                    + "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'Inbox' AND COLUMN_NAME IN ('ItemId', 'Size', 'IsRead', 'DateTimeReceived') ORDER BY 1"));
            // Names are quoted because the table was created with mixed-case identifiers, and H2
            // upper-cases unquoted ones.
            assertEquals("[AAMk-inbox-0001|Quarterly report|5120|2024-03-01 09:15:00]",
                    rows(h2, "SELECT \"ItemId\", \"Subject\", \"Size\", \"DateTimeReceived\" FROM \"Inbox\" WHERE \"ItemId\" = 'AAMk-inbox-0001'"));
            st.executeUpdate("UPDATE Inbox SET Subject = 'Quarterly report v2' WHERE ItemId = 'AAMk-inbox-0001'");
            st.executeUpdate("INSERT INTO Inbox (Subject) VALUES ('Fresh')");
            // After one update and one insert, the second REPLICATE reports 13 rows: the 12
            // existing ones plus the new message.
            assertEquals(13, st.executeUpdate("REPLICATE Inbox"));
            // The count of 13 with exactly one 'Fresh' row shows that the changed row was updated
            // in place rather than added a second time.
            assertEquals("[13|Quarterly report v2|1]", rows(h2, "SELECT COUNT(*), MAX(CASE WHEN \"ItemId\" = 'AAMk-inbox-0001' THEN \"Subject\" END),"
                    + " SUM(CASE WHEN \"Subject\" = 'Fresh' THEN 1 END) FROM \"Inbox\""));
        }
    }

    @Test
    public void cacheThenQueryTheCacheAndCheckItAgainstTheMailbox() throws Exception {
        try (Connection c = connect("CacheDriver=org.h2.Driver;CacheConnection='jdbc:h2:mem:cache;DB_CLOSE_DELAY=-1';");
                Statement st = c.createStatement(); Connection h2 = DriverManager.getConnection("jdbc:h2:mem:cache")) {
            // a query of the cache that fails closes its connection: the test's own is the only one left
            assertThrows(SQLException.class, () -> rows(c, "SELECT Subject FROM [Mail#CACHE]"));
            // INFORMATION_SCHEMA.SESSIONS lists each open session of this H2 database.
            assertEquals("[1]", rows(h2, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
            // CACHE with a query creates the Mail table from the query's three columns and stores
            // the 3 messages larger than 4000.
            assertEquals(3, st.executeUpdate("CACHE Mail SELECT ItemId, Subject, Size FROM Inbox WHERE Size > 4000"));
            // [Mail#CACHE] reads from the cache, not the mailbox: two of the three cached rows
            // exceed 5000 and come back largest first.
            assertEquals("[Invoice #4471 due|6144, Quarterly report|5120]", rows(c, "SELECT Subject, Size FROM [Mail#CACHE] WHERE Size > 5000 ORDER BY Size DESC"));
            try (Statement h = h2.createStatement()) {
                // These three edits put the cache out of step with the mailbox: one row changed,
                // one removed, one extra.
                h.executeUpdate("UPDATE \"Mail\" SET \"Size\" = 1 WHERE \"ItemId\" = 'AAMk-inbox-0001'");
                h.executeUpdate("DELETE FROM \"Mail\" WHERE \"ItemId\" = 'AAMk-inbox-0007'");
                h.executeUpdate("INSERT INTO \"Mail\" VALUES ('gone', 'Old', 1)");
            }
            // Each CHECKCACHE row gives the ItemId, the kind of difference and the differing
            // columns, which are filled only for a Changed row.
            assertEquals("[AAMk-inbox-0007|Missing|, AAMk-inbox-0001|Changed|Size, gone|Extra|]",
                    rows(c, "CHECKCACHE Mail SELECT ItemId, Subject, Size FROM Inbox WHERE Size > 4000"));
            // Caching the same query again restores the three rows, so the next CHECKCACHE finds
            // no difference.
            assertEquals(3, st.executeUpdate("CACHE Mail SELECT ItemId, Subject, Size FROM Inbox WHERE Size > 4000"));
            assertEquals("[]", rows(c, "CHECKCACHE Mail SELECT ItemId, Subject, Size FROM Inbox WHERE Size > 4000"));
            // without key columns the rows are compared by all their columns
            assertEquals(12, st.executeUpdate("CACHE Kinds SELECT Importance, Subject FROM Inbox"));
            // An empty result means every cached row matched a mailbox row on all its columns.
            assertEquals("[]", rows(c, "CHECKCACHE Kinds SELECT Importance, Subject FROM Inbox"));
        }
        // a driver of CacheDriverPath is loaded once: its in-memory database lasts from one statement to the next
        String path = new File(Class.forName("TargetDriverStub").getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // CacheDriverPath holds two class path entries, joined by File.pathSeparator: the location
        // of TargetDriverStub and the location of the H2 driver.
        try (Connection c = connect("CacheDriver=TargetDriverStub;CacheDriverPath='" + path + "';CacheConnection='jdbc:snowflake:';"); Statement st = c.createStatement()) {
            assertEquals(3, st.executeUpdate("CACHE Mail SELECT ItemId, Subject, Size FROM Inbox WHERE Size > 4000"));
            // A count of 3 shows that the rows written by CACHE are still there for the next
            // statement on the same connection.
            assertEquals("[3]", rows(c, "SELECT COUNT(*) FROM [Mail#CACHE]"));
        }
    }

    @Test
    public void eachDialectWritesItsOwnSqlToItsProduct() throws Exception {
        // getStatements is static, so the list collects every statement written through
        // TargetDriverStub for all products in this loop.
        @SuppressWarnings("unchecked")
        List<String> statements = (List<String>) Class.forName("TargetDriverStub").getMethod("getStatements").invoke(null);
        // Each pair names a product in the jdbc:<product>: URL and a fragment of SQL that only
        // that product's dialect is expected to write.
        String[][] marks = { { "databricks", "ALTER TABLE \"Mail\" ADD COLUMN (\"DateTimeReceived\" TIMESTAMP_NTZ)" },
                { "snowflake", "NATIVEEXECUTE \"CREATE TEMP TABLE \\\"Mail_cdata_temp_\\\" LIKE \\\"Mail\\\"\"" },
                { "saphana", "ALTER TABLE Mail RENAME TO Mail_cdata_backup_table_" }, { "sybase", "\"Rank\" SMALLINT" },
                { "kafka", "CREATE TABLE \"Mail_cdata_transform_\" AS SELECT \"ItemId\", \"Subject\", CAST(NULL AS TIMESTAMP) AS \"DateTimeReceived\" FROM \"Mail\"" },
                { "parquet", "DELETE FROM \"Mail\" s WHERE EXISTS" }, { "avro", "DELETE FROM \"Mail\" s WHERE EXISTS" },
                { "cds", "CREATE TABLE \"mail\" (\"itemid\" CHARACTER VARYING" }, { "dynamics365", "COMMIT" }, { "sageintacct", "COMMIT" },
                { "salesforce", "\"Subject\" VARCHAR(131072)" } };
        for (String[] mark : marks) {
            String product = mark[0];
            try (Connection c = connect("CacheDriver=TargetDriverStub;CacheConnection='jdbc:" + product + ":HTTPPath=/sql/1.0/warehouses/w';");
                    Statement st = c.createStatement(); Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + product)) {
                // For sybase the table exists beforehand with a TINYINT column Rank, and its mark
                // expects Rank written as SMALLINT.
                if (product.equals("sybase"))
                    h2.createStatement().execute("CREATE TABLE \"Mail\" (\"ItemId\" VARCHAR, \"Rank\" TINYINT)");
                assertEquals(12, st.executeUpdate("REPLICATE Mail SELECT ItemId, Subject FROM Inbox"));
                // The second REPLICATE adds DateTimeReceived to an existing table, which makes the
                // dialects write the schema changes seen in the databricks and kafka marks.
                assertEquals(12, st.executeUpdate("REPLICATE Mail SELECT ItemId, Subject, DateTimeReceived FROM Inbox"));
                assertEquals(3, st.executeUpdate("CACHE Mail SELECT ItemId, Subject, DateTimeReceived FROM Inbox WHERE Size > 4000"));
                // The dialects store the table under different names: saphana upper-cases it and
                // cds lower-cases it.
                String table = product.equals("saphana") ? "MAIL" : product.equals("cds") ? "mail" : "Mail";
                // Databricks merges by the keys where the others replace the rows
                assertEquals(product.equals("databricks") ? "[12]" : "[3]", rows(h2, "SELECT COUNT(*) FROM \"" + table + "\""), product);
                // Statements are matched by the "product: " prefix; the failure message includes
                // the whole list to show what was written instead.
                assertTrue(statements.stream().anyMatch(s -> s.startsWith(product + ": ") && s.contains(mark[1])), product + " " + statements);
            }
        }
        // A csv cache target accepts no INSERT, so REPLICATE fails with the product's error text.
        try (Connection c = connect("CacheDriver=TargetDriverStub;CacheConnection='jdbc:csv:Database=mem:csv';"); Statement st = c.createStatement()) {
            assertTrue(assertThrows(SQLException.class, () -> st.executeUpdate("REPLICATE Inbox")).getMessage()
                    .contains("'INSERT' operation is not supported in 'CDataCSV' database."));
        }
    }
}
