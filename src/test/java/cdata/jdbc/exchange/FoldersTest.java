/*
 * Runs SQL against the Folders table and, when ShowCustomFoldersAsTables is set, against custom
 * folders exposed as tables of their own. Each test gets a new EWS stub from start and has it
 * stopped in stop, so writes from one test never reach another. Connections are built by appending
 * settings to the stub's URL and are closed by try-with-resources before the stub stops. Rows come
 * back from JdbcTests.rows as pipe-joined strings.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static cdata.jdbc.exchange.JdbcTests.rows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Folders table and custom folders as tables, through the driver against a fresh EWS stand-in each. */
public class FoldersTest {
    /**
     * Instance field, replaced by start before every test.
     */
    private Object stub;

    @BeforeEach
    public void start() throws Exception {
        stub = JdbcTests.startEws();
    }

    @AfterEach
    public void stop() throws Exception {
        JdbcTests.stop(stub);
    }

    private Connection connect(String properties) throws Exception {
        // Callers pass either an empty string or settings that end in a semicolon, and these are
        // appended directly to the stub's URL.
        return DriverManager.getConnection(JdbcTests.jdbcUrl(stub) + properties);
    }

    @Test
    public void selectListsNestedFoldersWithTheirCountsPageByPage() throws Exception {
        // A page size of 3 makes listings longer than three folders take several requests, and all
        // 14 rows must still arrive.
        try (Connection c = connect("Pagesize=3;")) {
            List<String> all = rows(c, "SELECT DisplayName, ParentFolderId, ChildFolderCount, TotalCount, UnreadCount FROM Folders");
            assertEquals(14, all.size(), all.toString());
            // Columns are name, parent id, child folder count, total items and unread items, so
            // Inbox has one child folder, 12 items and 5 unread.
            assertTrue(all.contains("Inbox|msgfolderroot|1|12|5") && all.contains("Alpha|fld-projects|0|1|1"), all.toString());
            assertEquals("[fld-alpha]", rows(c, "SELECT FolderId FROM Folders WHERE DisplayName = 'Alpha'").toString());
            assertEquals("[Alpha, Beta]", rows(c, "SELECT DisplayName FROM Folders WHERE ParentFolderId = 'fld-projects'").toString());
            // Projects is under msgfolderroot: its subfolders are one row each, whatever is pushed down
            assertEquals("[Alpha, Beta]", rows(c, "SELECT DisplayName FROM Folders WHERE (ParentFolderId = 'msgfolderroot' OR ParentFolderId = 'fld-projects') AND DisplayName < 'C'").toString());
            // An OR across two different columns still returns each matching folder once.
            assertEquals("[Inbox, Alpha, Beta]", rows(c, "SELECT DisplayName FROM Folders WHERE ParentFolderId = 'fld-projects' OR DisplayName = 'Inbox'").toString());
        }
    }

    @Test
    public void insertUpdateAndDeleteFolders() throws Exception {
        try (Connection c = connect("")) {
            // The new folder's id, read through SCOPE_IDENTITY, becomes the parent of a second new
            // folder.
            assertEquals(1, c.createStatement().executeUpdate("INSERT INTO Folders (DisplayName, ParentFolderId) VALUES ('Travel', 'msgfolderroot')"));
            String travel = rows(c, "SELECT SCOPE_IDENTITY()").get(0);
            c.createStatement().executeUpdate("INSERT INTO Folders (DisplayName, ParentFolderId) VALUES ('Flights', '" + travel + "')");
            assertEquals(1, c.createStatement().executeUpdate("UPDATE Folders SET DisplayName = 'Trips' WHERE FolderId = '" + travel + "'"));
            // Deleting Projects also takes its subfolder Alpha out of the listing, as checked
            // below.
            assertEquals(1, c.createStatement().executeUpdate("DELETE FROM Folders WHERE FolderId = 'fld-projects'"));
            List<String> all = rows(c, "SELECT DisplayName, ParentFolderId, ChildFolderCount FROM Folders");
            // Trips counts Flights as its one child, because Flights was created under the id that
            // the rename kept.
            assertTrue(all.contains("Trips|msgfolderroot|1") && all.contains("Flights|" + travel + "|0"), all.toString());
            assertFalse(all.toString().contains("Projects") || all.toString().contains("Alpha"), all.toString());
        }
    }

    @Test
    public void customFoldersAreTables() throws Exception {
        // the second level (Receipts, Alpha, Beta) takes two pages
        try (Connection c = connect("ShowCustomFoldersAsTables=true;Pagesize=2;")) {
            List<String> tables = new ArrayList<String>();
            for (ResultSet rs = c.getMetaData().getTables(null, null, "%", null); rs.next();)
                tables.add(rs.getString("TABLE_NAME"));
            assertTrue(tables.containsAll(java.util.Arrays.asList("Projects", "Projects_Alpha", "Projects_Beta", "Inbox_Receipts", "Inbox")), tables.toString());
            // Sent Items must not be among the listed tables.
            assertFalse(tables.contains("Sent Items"), tables.toString());
            assertEquals("[Alpha specs]", rows(c, "SELECT Subject FROM Projects_Alpha").toString());
            // An INSERT into a folder's table creates the item in that folder, so ParentFolderId
            // reads back as fld-projects.
            assertEquals(1, c.createStatement().executeUpdate("INSERT INTO Projects (Subject) VALUES ('Status')"));
            assertEquals("[Status|fld-projects]", rows(c, "SELECT Subject, ParentFolderId FROM Projects WHERE Subject = 'Status'").toString());
            assertEquals(1, c.createStatement().executeUpdate("DELETE FROM Projects WHERE Subject = 'Status'"));
            // After the insert and the delete, Projects holds two items.
            assertEquals("[2]", rows(c, "SELECT COUNT(*) FROM Projects").toString());
        }
    }

    @Test
    public void writesOfMissingOrDistinguishedFoldersNameTheError() throws Exception {
        try (Connection c = connect("")) {
            SQLException e = assertThrows(SQLException.class,
                    () -> c.createStatement().executeUpdate("UPDATE Folders SET DisplayName = 'X' WHERE FolderId = 'fld-none'"));
            // Service errors reach the message as ExchangeError followed by the response code in
            // brackets.
            assertTrue(e.getMessage().contains("ExchangeError [ErrorFolderNotFound]"), e.getMessage());
            // Inbox is a distinguished folder, so the service refuses to delete it.
            e = assertThrows(SQLException.class, () -> c.createStatement().executeUpdate("DELETE FROM Folders WHERE FolderId = 'inbox'"));
            assertTrue(e.getMessage().contains("ExchangeError [ErrorDeleteDistinguishedFolder] Distinguished folders"), e.getMessage());
        }
    }
}
