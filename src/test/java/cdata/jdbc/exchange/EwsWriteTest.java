/*
 * Drives writes through one JDBC connection to an EWS stub server, then checks them by reading
 * back with SELECT or by inspecting the last request the stub received. The stub handle and the
 * connection are static and shared by every test in the class, so a write made by one test is
 * still there for the tests that run after it. start must run before any test, and stop closes the
 * connection before the stub stops. The helper methods forward to JdbcTests; rows yields one
 * string per row, with the columns joined by a pipe.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** INSERT, UPDATE and DELETE through the driver against the EWS stand-in stubs/EwsStub, each followed by a SELECT. */
public class EwsWriteTest {
    /**
     * Handle to the running stub, kept as Object and passed back to JdbcTests to build the URL,
     * read requests and shut the stub down.
     */
    private static Object stub;
    private static Connection conn;

    @BeforeAll
    public static void start() throws Exception {
        stub = JdbcTests.startEws();
        conn = DriverManager.getConnection(JdbcTests.jdbcUrl(stub));
    }

    @AfterAll
    public static void stop() throws Exception {
        // The connection is closed while the stub it was opened against is still running.
        conn.close();
        JdbcTests.stop(stub);
    }

    /**
     * Raw text of the most recent request the stub received, used to match the XML the driver
     * sent.
     */
    private static String lastRequest() throws Exception {
        return JdbcTests.lastRequest(stub);
    }

    private static int update(String sql, Object... params) throws SQLException {
        return JdbcTests.update(conn, sql, params);
    }

    private static List<String> rows(String sql) throws SQLException {
        return JdbcTests.rows(conn, sql);
    }

    /**
     * SCOPE_IDENTITY() returns the id of the item made by the latest INSERT; it is read as the
     * first value of the first row.
     */
    private static String scopeIdentity() throws SQLException {
        return rows("SELECT SCOPE_IDENTITY()").get(0);
    }

    @Test
    public void insertCreatesItemsThatSelectReturns() throws Exception {
        // The comma list of recipients goes in as one bound parameter and comes back unchanged as
        // one column, so the expected row is the new id and that same string.
        assertEquals(1, update("INSERT INTO Drafts (Subject, ToRecipients) VALUES (?, ?)", "Draft one", "bob@example.com,carol@example.com"));
        String id = scopeIdentity();
        assertEquals("[" + id + "|bob@example.com,carol@example.com]", rows("SELECT ItemId, ToRecipients FROM Drafts WHERE Subject = 'Draft one'").toString());

        update("INSERT INTO Calendar (Subject, Start, [End], RequiredAttendees) VALUES ('Plan', '2024-05-01 10:00:00', '2024-05-01 11:00:00', 'bob@example.com,erin@example.com')");
        // The comma list becomes one Attendee element per address in the request XML; only the
        // first element and the start of the second are matched.
        assertTrue(lastRequest().contains("<t:RequiredAttendees><t:Attendee><t:Mailbox><t:EmailAddress>bob@example.com</t:EmailAddress></t:Mailbox></t:Attendee><t:Attendee>"));
        // The child table gives one row per attendee, so the two addresses come back as two rows.
        assertEquals("[bob@example.com, erin@example.com]", rows("SELECT EmailAddress FROM Calendar_RequiredAttendees WHERE ItemId = '" + scopeIdentity() + "'").toString());

        update("INSERT INTO Contacts (Surname, EmailAddress1, BusinessPhone, BusinessAddress_City) VALUES ('Zulu', 'zed@example.com', '555 0100', 'Berlin')");
        assertEquals("[" + scopeIdentity() + "|zed@example.com|555 0100|Berlin]",
                rows("SELECT ItemId, EmailAddress1, BusinessPhone, BusinessAddress_City FROM Contacts WHERE Surname = 'Zulu'").toString());

        update("INSERT INTO Tasks (Subject, Status) VALUES ('File taxes', 'InProgress')");
        assertEquals("[" + scopeIdentity() + "|InProgress]", rows("SELECT ItemId, Status FROM Tasks WHERE Subject = 'File taxes'").toString());
    }

    @Test
    public void updateSetsAndClearsFieldsByItemIdOrByAnotherWhere() throws Exception {
        String id = "AAMk-contacts-0001";
        // Literal and bound values mix in one SET; the two ? marks bind to CTO and then to the id,
        // in that order.
        assertEquals(1, update("UPDATE Contacts SET JobTitle = ?, EmailAddress1 = 'new@example.com', BusinessAddress_City = 'Paris' WHERE ItemId = ?", "CTO", id));
        assertEquals("[CTO|new@example.com|Paris]", rows("SELECT JobTitle, EmailAddress1, BusinessAddress_City FROM Contacts WHERE ItemId = '" + id + "'").toString());
        // Setting a column to NULL clears the field on the item, which the request shows as a
        // DeleteItemField for the indexed phone entry.
        update("UPDATE Contacts SET JobTitle = NULL, BusinessPhone = NULL WHERE ItemId = '" + id + "'");
        assertTrue(lastRequest().contains("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" FieldIndex=\"BusinessPhone\">"), lastRequest());
        // Cleared fields read back as SQL null, printed as null in the row string, while
        // EmailAddress1 keeps the value from the earlier update.
        assertEquals("[null|null|new@example.com]", rows("SELECT JobTitle, BusinessPhone, EmailAddress1 FROM Contacts WHERE ItemId = '" + id + "'").toString());

        // A WHERE on a column other than ItemId updates every match, and the count reports how
        // many items changed: three Low-importance Inbox items here.
        assertEquals(3, update("UPDATE Inbox SET IsRead = ? WHERE Importance = 'Low'", false));
        assertEquals("[false, false, false]", rows("SELECT IsRead FROM Inbox WHERE Importance = 'Low'").toString());
        // The row-value form SET (a, b) = (SELECT ...) with no WHERE updates all tasks; DISTINCT
        // then collapses them to one row, with PercentComplete read back as the double 100.0.
        update("UPDATE Tasks SET (Status, PercentComplete) = (SELECT 'Completed', 100)");
        assertEquals("[Completed|100.0]", rows("SELECT DISTINCT Status, PercentComplete FROM Tasks").toString());
    }

    @Test
    public void deleteRemovesItemsByItemIdOrByAnotherWhere() throws SQLException {
        assertEquals(1, update("DELETE FROM Tasks WHERE ItemId = ?", "AAMk-tasks-0001"));
        assertEquals("[0]", rows("SELECT COUNT(*) FROM Tasks WHERE Subject = 'Prepare slides'").toString());
        assertEquals(3, update("DELETE FROM Inbox WHERE Importance = 'High'"));
        assertEquals("[]", rows("SELECT ItemId FROM Inbox WHERE Importance = 'High'").toString());
        // Transaction statements are accepted and change no rows, so their two counts add up to 0.
        assertEquals(0, update("BEGIN TRANSACTION") + update("COMMIT"));
    }

    @Test
    public void attendeesAreRowsAndInsertAddsOne() throws SQLException {
        // Shared FROM and WHERE tail for the two SELECTs below.
        String item = "FROM Calendar_OptionalAttendees WHERE ItemId = 'AAMk-calendar-0001'";
        assertEquals("[Dave Green|dave@example.com|Unknown]", rows("SELECT Name, EmailAddress, ResponseType " + item).toString());
        // An INSERT into the child table with an existing ItemId adds an attendee to that calendar
        // item, so it now has two rows.
        assertEquals(1, update("INSERT INTO Calendar_OptionalAttendees (ItemId, Name, EmailAddress) VALUES ('AAMk-calendar-0001', ?, ?)", "Erin Black", "erin@example.com"));
        assertEquals("[Dave Green|dave@example.com, Erin Black|erin@example.com]", rows("SELECT Name, EmailAddress " + item).toString());
    }

    @Test
    public void writingAnItemThatDoesNotExistFails() {
        // An unknown ItemId brings the service's ErrorItemNotFound code into the SQLException
        // message.
        SQLException e = assertThrows(SQLException.class, () -> update("UPDATE Tasks SET Subject = 'x' WHERE ItemId = 'AAMk-none'"));
        assertTrue(e.getMessage().contains("ErrorItemNotFound"), e.getMessage());
    }
}
