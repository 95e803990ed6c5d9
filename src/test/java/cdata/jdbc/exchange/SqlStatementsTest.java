/*
 * Exercises SQL the driver handles itself rather than sending to the mailbox: local views, #TEMP
 * tables, UPSERT, multiple statements, batches, session SET and RESET, updategrams, cancelling a
 * statement, and unsupported statements. One connection to the EWS server is opened before all
 * tests and shared by them. Session settings, views and temporary tables therefore stay from one
 * test to the next, so tests that change settings reset them at the end. Messages, contacts and
 * tasks live in the shared server, and the tests pick them out by distinct subjects and surnames.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local views, temporary tables, UPSERT, several statements and batches, session commands, against stubs/EwsStub. */
public class SqlStatementsTest {
    private static Object stub;
    private static Connection conn;

    @BeforeAll
    public static void start() throws Exception {
        stub = JdbcTests.startEws();
        conn = DriverManager.getConnection(JdbcTests.jdbcUrl(stub));
    }

    @AfterAll
    public static void stop() throws Exception {
        conn.close();
        JdbcTests.stop(stub);
    }

    private static int update(String sql) throws SQLException {
        return JdbcTests.update(conn, sql);
    }

    private static List<String> rows(String sql) throws SQLException {
        return JdbcTests.rows(conn, sql);
    }

    private static String error(String sql) {
        // Fails the test unless the statement throws an SQLException, and returns its message.
        return assertThrows(SQLException.class, () -> conn.createStatement().execute(sql)).getMessage();
    }

    @Test
    public void localViewIsCreatedQueriedAlteredAndDropped() throws SQLException {
        update("CREATE LOCAL VIEW Urgent AS SELECT Subject FROM Inbox WHERE Importance = 'High'");
        // Three Inbox messages have High importance.
        assertEquals(3, rows("SELECT * FROM Urgent").size());
        update("ALTER LOCAL VIEW Urgent AS SELECT Subject FROM Inbox WHERE Subject LIKE 'Quarterly%'");
        // The view can be used with a table alias like any table.
        assertEquals("[Quarterly report]", rows("SELECT u.Subject FROM Urgent u").toString());
        assertTrue(error("CREATE LOCAL VIEW Urgent AS SELECT 1").contains("The view [Urgent] already exists."));
        update("DROP LOCAL VIEW Urgent");
        assertTrue(error("SELECT * FROM Urgent").contains("[Urgent] does not exist"));
        assertTrue(error("DROP LOCAL VIEW Urgent").contains("The view [Urgent] does not exist."));
        // IF EXISTS makes dropping a missing view succeed without an error.
        update("DROP LOCAL VIEW IF EXISTS Urgent");
    }

    @Test
    public void tempTableKeepsRowsOnTheConnection() throws SQLException {
        update("INSERT INTO Mailboxes#TEMP (Address, AttendeeType) VALUES ('bob@example.com', 'Required')");
        update("INSERT INTO Mailboxes#TEMP (Address, ExcludeConflicts) VALUES ('carol@example.com', false)");
        // Columns missing from an INSERT read as null, so each row shows null for the column it
        // did not set.
        assertEquals("[bob@example.com|Required|null, carol@example.com|null|false]", rows("SELECT * FROM Mailboxes#TEMP").toString());
        update("TRUNCATE TABLE Mailboxes#TEMP");
        // TRUNCATE empties the temporary table but keeps it, so COUNT still works.
        assertEquals("[0]", rows("SELECT COUNT(*) FROM Mailboxes#TEMP").toString());
        update("DROP TABLE Mailboxes#TEMP");
        assertTrue(error("SELECT * FROM Mailboxes#TEMP").contains("The table [Mailboxes#TEMP] does not exist."));
    }

    @Test
    public void upsertInsertsOrUpdatesByItemId() throws SQLException {
        // Without an ItemId, UPSERT inserts a new contact.
        assertEquals(1, update("UPSERT INTO Contacts (Surname, JobTitle) VALUES ('Upserted', 'Intern')"));
        // SCOPE_IDENTITY returns the ItemId of the contact just inserted.
        String id = rows("SELECT SCOPE_IDENTITY()").get(0);
        // With an existing ItemId, UPSERT updates that contact instead of adding one.
        assertEquals(1, update("UPSERT INTO Contacts (ItemId, JobTitle) VALUES ('" + id + "', 'Analyst')"));
        assertEquals("[" + id + "|Analyst]", rows("SELECT ItemId, JobTitle FROM Contacts WHERE Surname = 'Upserted'").toString());
        update("INSERT INTO New#TEMP (Surname) VALUES ('Bulk')");
        // UPSERT can take its rows from a SELECT; the single row from New#TEMP becomes a single
        // new contact.
        assertEquals(1, update("UPSERT INTO Contacts (Surname) SELECT Surname FROM New#TEMP"));
        assertEquals("[1]", rows("SELECT COUNT(*) FROM Contacts WHERE Surname = 'Bulk'").toString());
    }

    @Test
    public void severalStatementsGiveSeveralResultsAndBatchesGiveCounts() throws SQLException {
        Statement st = conn.createStatement();
        // execute returns false because the first result is the INSERT's update count rather than
        // a result set.
        assertFalse(st.execute("INSERT INTO Tasks (Subject) VALUES ('Multi'); SELECT Subject FROM Tasks WHERE Subject = 'Multi'"));
        assertEquals(1, st.getUpdateCount());
        assertTrue(st.getMoreResults());
        assertEquals("[Multi]", JdbcTests.rows(st.getResultSet()).toString());
        // Once the results are used up, getMoreResults returns false and getUpdateCount returns
        // -1, as JDBC defines.
        assertFalse(st.getMoreResults());
        assertEquals(-1, st.getUpdateCount());

        for (int i = 1; i <= 3; i++)
            st.addBatch("INSERT INTO Tasks (Subject) VALUES ('Batch " + i + "')");
        // Each batched INSERT reports its own count of 1.
        assertArrayEquals(new int[] { 1, 1, 1 }, st.executeBatch());
        assertEquals("[3]", rows("SELECT COUNT(*) FROM Tasks WHERE Subject LIKE 'Batch %'").toString());
    }

    @Test
    public void setIsReadByLaterStatementsUntilReset() throws SQLException {
        // DUAL exists only while IncludeDualTable is set on the connection.
        assertTrue(error("SELECT 1 FROM DUAL").contains("The table [DUAL] does not exist."));
        update("SET IncludeDualTable = true");
        assertEquals("[x]", rows("SELECT 'x' FROM DUAL").toString());
        // RESET ALL returns every session setting to its default, which hides DUAL again.
        update("RESET ALL");
        assertTrue(error("SELECT 1 FROM DUAL").contains("does not exist"));
    }

    @Test
    public void updategramInsertsUpdatesAndDeletes() throws SQLException {
        // Updategram XML is run as a statement only while AllowUpdategrams is set.
        update("SET AllowUpdategrams = true");
        String gram = "<ROOT xmlns:updg=\"urn:schemas-microsoft-com:xml-updategram\"><updg:sync>%s</updg:sync></ROOT>";
        // An after block on its own inserts a task.
        assertEquals(1, update(String.format(gram, "<updg:after><Tasks Subject=\"Gram\" Status=\"Waiting\"/></updg:after>")));
        // The before block selects the task by Subject, and the after block gives its new Status.
        assertEquals(1, update(String.format(gram, "<updg:before><Tasks Subject=\"Gram\"/></updg:before><updg:after><Tasks Status=\"Deferred\"/></updg:after>")));
        assertEquals("[Deferred]", rows("SELECT Status FROM Tasks WHERE Subject = 'Gram'").toString());
        // A before block on its own deletes the matching task.
        assertEquals(1, update(String.format(gram, "<updg:before><Tasks Subject=\"Gram\"/></updg:before>")));
        assertEquals("[0]", rows("SELECT COUNT(*) FROM Tasks WHERE Subject = 'Gram'").toString());
        // An updategram with a document type declaration is refused.
        assertTrue(error("<!DOCTYPE ROOT>" + String.format(gram, "<updg:after><Tasks Subject=\"Gram\"/></updg:after>")).contains("DOCTYPE"));
        // The shared connection keeps the setting otherwise, so it is reset here.
        update("RESET AllowUpdategrams");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelAndKillEndARunningQuery() throws Exception {
        // The server's private handlers map goes from an operation name to its handler; replacing
        // an entry changes how that operation is answered.
        Field field = stub.getClass().getDeclaredField("handlers");
        field.setAccessible(true);
        Map<String, Object> handlers = (Map<String, Object>) field.get(stub);
        Object findItem = handlers.get("FindItem");
        Class<?> type = Class.forName("EwsStub$Handler");
        for (String how : new String[] { "cancel", "KILL 1" }) {
            CountDownLatch asked = new CountDownLatch(1), ended = new CountDownLatch(1);
            // The proxy signals that FindItem was reached, then blocks until the test releases it,
            // then calls the original handler.
            handlers.put("FindItem", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                asked.countDown();
                ended.await();
                return method.invoke(findItem, args);
            }));
            Statement st = conn.createStatement();
            // The query runs on its own thread so this thread can cancel it while it waits in
            // FindItem.
            FutureTask<ResultSet> run = new FutureTask<ResultSet>(() -> st.executeQuery("SELECT Subject FROM Inbox"));
            new Thread(run).start();
            // Waiting here makes sure the cancel arrives while the query is running, not before it
            // starts.
            asked.await();
            if (how.equals("cancel"))
                st.cancel();
            else
                update(how);
            // Releasing the handler lets the blocked request finish, so the query thread can see
            // the cancel and end.
            ended.countDown();
            // The original handler goes back in before the next iteration and the final query.
            handlers.put("FindItem", findItem);
            // FutureTask wraps the query's SQLException in an ExecutionException; its cause
            // carries the cancel message.
            assertTrue(assertThrows(ExecutionException.class, run::get).getCause().getMessage().contains("The statement was canceled."), how);
        }
        // After both cancels the connection still runs queries and sees all 12 messages.
        assertEquals(12, rows("SELECT Subject FROM Inbox").size());
    }

    @Test
    public void verbsTheDataSourceCannotDoSaySo() {
        // Each of these statements fails with the driver's message for a statement the data source
        // does not support.
        assertTrue(error("CREATE TABLE Notes (Id int)").contains("'CREATE TABLE' operation is not supported in 'Exchange' database."));
        assertTrue(error("ALTER TABLE Inbox ADD Flag int").contains("'ALTER TABLE' operation is not supported"));
        assertTrue(error("CREATE VIEW Mine AS SELECT 1").contains("'CREATE VIEW' operation is not supported"));
        assertTrue(error("DROP VIEW Mine").contains("'DROP VIEW' operation is not supported"));
        assertTrue(error("DROP TABLE Inbox").contains("The drop table operation is not supported in Exchange data base."));
        assertTrue(error("MERGE INTO Contacts USING Contacts#TEMP ON 1 = 1 WHEN MATCHED THEN DELETE").contains("The merge operation is not supported in Exchange data base."));
    }
}
