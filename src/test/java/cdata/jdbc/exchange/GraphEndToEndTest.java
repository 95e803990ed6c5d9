/*
 * Exercises the driver's Microsoft Graph schema against a Graph stub that is started once for the
 * class with the token that connect sends. Every query opens and closes its own connection. Tests
 * check the rows returned and the URL of the stub's last request, which shows which conditions
 * were sent as OData $filter or $orderby and which were applied to the returned rows. They also
 * cover writes, filters that are refused before any request leaves, and how unknown ids turn into
 * empty results, zero counts or errors.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Schema=MSGraph tables through the driver against the Graph stand-in stubs/GraphStub (package-less: reached by reflection). */
public class GraphEndToEndTest {
    private static Object stub;
    private static String url;

    @BeforeAll
    public static void start() throws Exception {
        // The token passed here is the OAuthAccessToken value that connect puts in the URL.
        stub = JdbcTests.startGraph("t0ken", 5);
        url = JdbcTests.url(stub);
    }

    @AfterAll
    public static void stop() throws Exception {
        JdbcTests.stop(stub);
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:exchange:Schema=MSGraph;Url=" + url + ";AuthScheme=OAuth;Platform=Exchange_Online;OAuthAccessToken=t0ken;");
    }

    private static List<String> rows(String sql) throws SQLException {
        try (Connection c = connect()) {
            return JdbcTests.rows(c, sql);
        }
    }

    private static String lastRequest() throws Exception {
        // Decodes the percent-encoded request line so the assertions can match $filter text; plus
        // signs are escaped first so URLDecoder keeps them instead of turning them into spaces.
        return java.net.URLDecoder.decode(JdbcTests.lastRequest(stub).replace("+", "%2B"), "UTF-8");
    }

    @Test
    public void tablesAreListedAndRead() throws Exception {
        List<String> tables = new ArrayList<String>();
        try (Connection c = connect(); ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
            while (rs.next())
                tables.add(rs.getString("TABLE_NAME"));
        }
        assertTrue(tables.containsAll(Arrays.asList("Messages", "Events", "Contacts", "MailFolders", "Users", "Groups", "GroupMembers")));
        // the tables come from the service's $metadata, which is read without a document type
        assertThrows(BelriVel.MetadataException.class, () -> BelriVel.SchemaContext.parse("<!DOCTYPE Edmx><Edmx/>"));
        assertEquals(10, rows("SELECT Id FROM Messages").size());
        assertEquals(Arrays.asList("e1|Team sync|Room 1"), rows("SELECT Id, Subject, Location_DisplayName FROM Events WHERE Id = 'e1'"));
        assertEquals(Arrays.asList("e1|cal1", "e2|cal1", "e3|cal1"), rows("SELECT Id, CalendarId FROM Events"));
        // BusinessPhones is shown as its phone value, or as an empty column when the contact has
        // none, as for Eve Green.
        assertEquals(Arrays.asList("Dan Brown|+1 555 0100", "Eve Green|", "Frank Black|+1 555 0103"),
                rows("SELECT DisplayName, BusinessPhones FROM Contacts"));
        assertEquals(Arrays.asList("inbox|root", "drafts|root", "sentitems|root", "projects|inbox", "archive|projects"),
                rows("SELECT Id, ParentFolderId FROM MailFolders"));
        assertEquals(Arrays.asList("u1|true", "u2|true", "u3|false"), rows("SELECT Id, AccountEnabled FROM Users"));
        assertEquals(Arrays.asList("g1|Sales", "g2|Engineering"), rows("SELECT Id, DisplayName FROM Groups"));
        // Members are listed as one row per group and member, so Bob Jones, who belongs to both
        // groups, appears twice; the last request read g2's members.
        assertEquals(Arrays.asList("Alice Smith|g1", "Bob Jones|g1", "Bob Jones|g2", "Carol White|g2"), rows("SELECT DisplayName, GroupId FROM GroupMembers"));
        assertTrue(lastRequest().startsWith("GET /v1.0/groups/g2/members?"));
        // The messages of the connection's user, each read for its attachments: the driver's reads, not the user's filters
        try (Connection c = DriverManager.getConnection("jdbc:exchange:Schema=MSGraph;Url=" + url + ";AuthScheme=OAuth;Platform=Exchange_Online;OAuthAccessToken=t0ken;UserId=u1;")) {
            assertEquals(Arrays.asList("a1|m1"), JdbcTests.rows(c, "SELECT Id, MessageId FROM MessageAttachments"));
        }
    }

    @Test
    public void conditionsGoOutAsFilterOrStayLocal() throws Exception {
        // A LIKE with a trailing % becomes startswith, and both sides of the OR go out together in
        // one $filter.
        assertEquals(Arrays.asList("Quarterly report", "Quarterly targets", "Re: Quarterly report"),
                rows("SELECT Subject FROM Messages WHERE Subject LIKE 'Quarterly%' OR IsRead = false"));
        assertTrue(lastRequest().contains("$filter=(startswith(subject,'Quarterly') or isRead eq false)"));
        // Only the importance test is sent; the request's $filter ends right after it, so LIKE
        // '%ar%' is applied to the returned rows.
        assertEquals(Arrays.asList("m3"), rows("SELECT Id FROM Messages WHERE Importance = 'high' AND Subject LIKE '%ar%'"));
        assertTrue(lastRequest().contains("$filter=importance eq 'high'&"));
        // ORDER BY goes out as $orderby with the property name in camel case.
        assertEquals(Arrays.asList("Offsite agenda", "Re: Quarterly report"),
                rows("SELECT Subject FROM Messages WHERE ReceivedDateTime > '2024-05-06' ORDER BY ReceivedDateTime DESC LIMIT 2"));
        assertTrue(lastRequest().contains("$orderby=receivedDateTime desc"));
    }

    @Test
    public void writesChangeTheItems() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("INSERT INTO Messages (Subject, Body_Content, IsRead) VALUES ('Draft', 'Hi', false)"));
            ResultSet id = st.executeQuery("SELECT SCOPE_IDENTITY()");
            id.next();
            String key = id.getString(1);
            assertEquals(1, st.executeUpdate("UPDATE Messages SET Subject = 'Draft 2', IsRead = true WHERE Id = '" + key + "'"));
            // UPSERT with an existing Id updates that message and counts one row, and the Subject
            // and IsRead set earlier are kept.
            assertEquals(1, st.executeUpdate("UPSERT INTO Messages (Id, Body_Content) VALUES ('" + key + "', 'Hi!')"));
            // A message inserted through the table lands in the drafts folder.
            assertEquals(Arrays.asList(key + "|Hi!|true|drafts"), rows("SELECT Id, Body_Content, IsRead, ParentFolderId FROM Messages WHERE Subject = 'Draft 2'"));
            assertEquals(1, st.executeUpdate("DELETE FROM Messages WHERE Subject = 'Draft 2'"));
            // After the delete the table is back to ten messages, the same count read in
            // tablesAreListedAndRead.
            assertEquals(10, rows("SELECT Id FROM Messages").size());
        }
    }

    @Test
    public void filtersOfTheUltimateEditionAreRefused() throws Exception {
        // Request count before the loop, so that only requests sent while the refused statements
        // run are checked.
        int sent = JdbcTests.requests(stub).size();
        for (String sql : new String[] { "SELECT Id FROM Messages WHERE ParentFolderId LIKE 'in%'", "SELECT Id FROM Messages WHERE Id = 'm1'",
                "SELECT Id FROM Messages WHERE ParentFolderId = 'inbox' OR ParentFolderId = 'drafts'", "SELECT Id FROM Messages WHERE UserId = 'u1'",
                "SELECT Id FROM Messages WHERE ParentFolderId IN ('inbox', 'drafts')", "SELECT Id FROM Messages WHERE ParentFolderId LIKE '%x'",
                "SELECT Id FROM Messages WHERE ParentFolderId > 'a'", "SELECT Id FROM MailFolders WHERE ParentFolderId = 'inbox'",
                "SELECT Id FROM GroupMembers WHERE GroupId = 'g2'", "SELECT Id FROM Events WHERE CalendarId = 'cal1'",
                "SELECT m.Id FROM MailFolders f JOIN Messages m ON m.ParentFolderId = f.Id",
                "DELETE FROM Messages WHERE ParentFolderId = 'drafts'" }) {
            // Every statement in the list must fail with the edition message.
            SQLException e = assertThrows(SQLException.class, () -> rows(sql), sql);
            assertTrue(e.getMessage().contains("needs the Ultimate edition"), e.getMessage());
        }
        List<String> requests = JdbcTests.requests(stub);
        // Removes the requests sent before the loop; apart from $metadata reads nothing may
        // remain, which shows that no refused statement reached the service.
        requests.subList(0, sent).clear();
        requests.removeIf(r -> r.endsWith("/$metadata")); // the columns, read once
        assertEquals(new ArrayList<String>(), requests);
    }

    @Test
    public void unknownIds() throws Exception {
        assertEquals(0, rows("SELECT Id FROM Events WHERE Id = 'nope'").size());
        // An id is one segment of the path, whatever its characters
        assertEquals(0, rows("SELECT Id FROM Events WHERE Id = 'e1#2'").size());
        // After decoding, the path holds the whole id, so the # was escaped in the request instead
        // of being cut off.
        assertTrue(lastRequest().startsWith("GET /v1.0/me/events/e1#2?"), lastRequest());
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // An UPDATE of a missing event changes zero rows instead of failing, and e1 keeps its
            // subject.
            assertEquals(0, st.executeUpdate("UPDATE Events SET Subject = 'Moved' WHERE Id = 'e1#2'"));
        }
        assertEquals(Arrays.asList("Team sync"), rows("SELECT Subject FROM Events WHERE Id = 'e1'"));
        // For Groups a missing id raises the service's error code and message instead of giving an
        // empty result.
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT Id FROM Groups WHERE Id = 'nope'"));
        assertTrue(e.getMessage().startsWith("[Request_ResourceNotFound] Resource 'nope' does not exist"), e.getMessage());
    }
}
