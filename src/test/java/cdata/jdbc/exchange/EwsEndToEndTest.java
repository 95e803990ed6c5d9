/*
 * Runs SQL through the JDBC driver against one EWS stub started for the whole class, checking both
 * the rows returned and, through the stub's request log, what was sent. The log grows across all
 * tests, so request checks look at the newest FindItem or at the entries added since a count taken
 * before the query. Each query opens its own connection from the stub's base JDBC URL plus extra
 * properties. Expected rows appear as strings with columns joined by |, and a missing value as
 * null.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SELECTs through the driver against the EWS stand-in stubs/EwsStub (package-less: reached by reflection) and its seed mailbox. */
public class EwsEndToEndTest {
    /**
     * Started once in start and stopped in stop; every test shares it and its seed data.
     */
    private static Object stub;
    /**
     * The stub's server address, for tests that build their own JDBC URL.
     */
    private static String url;

    @BeforeAll
    public static void start() throws Exception {
        stub = JdbcTests.startEws();
        url = JdbcTests.url(stub);
    }

    @AfterAll
    public static void stop() throws Exception {
        JdbcTests.stop(stub);
    }

    private static List<String> requests() throws Exception {
        return JdbcTests.requests(stub);
    }

    /**
     * extra is appended as it stands, so it must be whole property=value pairs ending in a
     * semicolon, such as "Pagesize=5;".
     */
    private static Connection connect(String extra) throws Exception {
        return DriverManager.getConnection(JdbcTests.jdbcUrl(stub) + extra);
    }

    /**
     * Closes the connection after each query, so only the stub's own state carries between
     * queries.
     */
    private static List<String> rows(String extra, String sql) throws Exception {
        try (Connection c = connect(extra)) {
            return JdbcTests.rows(c, sql);
        }
    }

    private static List<String> rows(String sql) throws Exception {
        return rows("", sql);
    }

    /**
     * Sorts a copy so results of unordered queries can be compared.
     */
    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<String>(values);
        Collections.sort(copy);
        return copy;
    }

    // The sorted numbers of the Inbox items the WHERE selects: AAMk-inbox-0007 -> "07".
    private static List<String> inbox(String where) throws Exception {
        List<String> numbers = new ArrayList<String>();
        for (String id : rows("SELECT ItemId FROM Inbox WHERE " + where))
            numbers.add(id.substring(id.length() - 2));
        return sorted(numbers);
    }

    /**
     * Walks the log backwards for the newest FindItem; it returns "" when there is none, so a
     * contains check then fails and prints the empty request.
     */
    private static String lastFindItem() throws Exception {
        List<String> log = requests();
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).contains("FindItem"))
                return log.get(i);
        return "";
    }

    @Test
    public void itemFoldersReturnTheSeed() throws Exception {
        // The seed inbox has twelve items, AAMk-inbox-0001 to 0012, with %04d padding the number
        // to four digits.
        List<String> inbox = rows("SELECT ItemId FROM Inbox");
        assertEquals(12, inbox.size());
        for (int i = 1; i <= 12; i++)
            assertTrue(inbox.contains(String.format("AAMk-inbox-%04d", i)), inbox.toString());
        assertEquals(Arrays.asList("Budget review", "Offsite agenda", "Thanks!"), sorted(rows("SELECT Subject FROM SentItems")));
        assertEquals(Arrays.asList("Notes for Monday", "Project proposal (draft)"), sorted(rows("SELECT Subject FROM Drafts")));
        assertEquals(Arrays.asList("Newsletter March", "Old meeting notes"), sorted(rows("SELECT Subject FROM DeletedItems")));
        assertEquals(Arrays.asList("Cheap watches", "You have won a prize"), sorted(rows("SELECT Subject FROM JunkEmail")));
        // Outbox has one item, so no sorting is needed.
        assertEquals(Arrays.asList("Travel request"), rows("SELECT Subject FROM Outbox"));
        assertEquals(Arrays.asList("Company offsite", "Dentist appointment", "Project kickoff", "Team sync"),
                sorted(rows("SELECT Subject FROM Calendar")));
        assertEquals(Arrays.asList("Bob Stone", "Carol White", "Heidi Park"), sorted(rows("SELECT DisplayName FROM Contacts")));
        assertEquals(Arrays.asList("Book travel", "Prepare slides", "Review budget"), sorted(rows("SELECT Subject FROM Tasks")));
    }

    @Test
    public void messageValues() throws Exception {
        // From and End are bracketed because they are SQL keywords.
        try (Connection c = connect(""); ResultSet rs = c.createStatement().executeQuery(
                "SELECT ItemId, Subject, [From], FromName, ToRecipients, DateTimeReceived, Size, Importance, IsRead, "
                        + "HasAttachments, Categories, InternetMessageId, ParentFolderId FROM Inbox WHERE ItemId = 'AAMk-inbox-0001'")) {
            assertTrue(rs.next());
            assertEquals("Quarterly report", rs.getString("Subject"));
            assertEquals("bob@example.com", rs.getString("From"));
            assertEquals("Bob Stone", rs.getString("FromName"));
            assertTrue(rs.getString("ToRecipients").startsWith("alice@example.com"), rs.getString("ToRecipients"));
            // The timestamp is compared as an Instant, so the JVM time zone plays no part.
            assertEquals(Instant.parse("2024-03-01T09:15:00Z"), rs.getTimestamp("DateTimeReceived").toInstant());
            assertEquals(5120, rs.getInt("Size"));
            assertEquals("High", rs.getString("Importance"));
            assertTrue(rs.getBoolean("IsRead"));
            assertTrue(rs.getBoolean("HasAttachments"));
            assertTrue(rs.getString("Categories").contains("Finance"), rs.getString("Categories"));
            assertEquals("<q1-report@example.com>", rs.getString("InternetMessageId"));
            assertEquals("inbox", rs.getString("ParentFolderId"));
        }
        // ToRecipients and Categories join several values with commas.
        assertEquals(Arrays.asList("alice@example.com,carol@example.com|Finance,Reports"),
                rows("SELECT ToRecipients, Categories FROM Inbox WHERE Subject = 'Quarterly report'"));
        // The subject keeps &, < and > through the XML round trip; 09 is the smallest item, at 768
        // bytes.
        assertEquals(Arrays.asList("Q&A session <draft>|768|Low|false"),
                rows("SELECT Subject, Size, Importance, IsRead FROM Inbox WHERE ItemId = 'AAMk-inbox-0009'"));
    }

    @Test
    public void calendarContactAndTaskValues() throws Exception {
        assertEquals(Arrays.asList("Company offsite|Lakeside Hotel|true|erin@example.com|OOF"),
                rows("SELECT Subject, Location, IsAllDayEvent, Organizer, LegacyFreeBusyStatus FROM Calendar WHERE IsAllDayEvent = true"));
        // Team sync is the recurring master that the occurrence tests use.
        assertEquals(Arrays.asList("AAMk-calendar-0002|RecurringMaster|true"),
                rows("SELECT ItemId, CalendarItemType, IsRecurring FROM Calendar WHERE Subject = 'Team sync'"));
        try (Connection c = connect(""); ResultSet rs = c.createStatement().executeQuery(
                "SELECT Start, [End] FROM Calendar WHERE ItemId = 'AAMk-calendar-0004'")) {
            assertTrue(rs.next());
            assertEquals(Instant.parse("2024-03-20T11:00:00Z"), rs.getTimestamp(1).toInstant());
            assertEquals(Instant.parse("2024-03-20T12:00:00Z"), rs.getTimestamp(2).toInstant());
        }
        assertEquals(Arrays.asList("Bob Stone|bob@example.com|bob.stone@home.example.net|+1 555 0100|+1 555 0101|Springfield|62701"),
                rows("SELECT DisplayName, EmailAddress1, EmailAddress2, BusinessPhone, MobilePhone, BusinessAddress_City, "
                        + "BusinessAddress_PostalCode FROM Contacts WHERE Surname = 'Stone'"));
        assertEquals(Arrays.asList("Book travel|Completed|100.0|true", "Prepare slides|NotStarted|0.0|false", "Review budget|InProgress|50.0|false"),
                sorted(rows("SELECT Subject, Status, PercentComplete, IsComplete FROM Tasks")));
    }

    @Test
    public void calendarViewExpandsTheRecurringMaster() throws Exception {
        // Bounding both Start and End turns the query into a CalendarView request, which expands
        // the master into its instances: regular occurrences get the master id plus a date and
        // type Occurrence, modified ones keep their own ids and type Exception.
        assertEquals(Arrays.asList("AAMk-calendar-0002_20240305|Occurrence", "AAMk-calendar-0002-occ-1|Exception",
                "AAMk-calendar-0002-occ-2|Exception", "AAMk-calendar-0002_20240326|Occurrence"),
                rows("SELECT ItemId, CalendarItemType FROM Calendar WHERE Start >= '2024-03-01T00:00:00Z' "
                        + "AND [End] <= '2024-04-01T00:00:00Z' AND Subject = 'Team sync' ORDER BY Start"));
        assertTrue(lastFindItem().contains("CalendarView"), lastFindItem());
    }

    @Test
    public void whereEqualsPushedAndExact() throws Exception {
        // The equality is pushed into the FindItem restriction as IsEqualTo with the literal.
        assertEquals(Arrays.asList("01"), inbox("Subject = 'Quarterly report'"));
        String request = lastFindItem();
        assertTrue(request.contains("IsEqualTo") && request.contains("Quarterly report"), request);
        assertEquals(Arrays.asList("AAMk-sentitems-0003"), rows("SELECT ItemId FROM SentItems WHERE Subject = 'Thanks!'"));
    }

    @Test
    public void whereNotEqualsLessGreater() throws Exception {
        // Importance other than Normal: 01, 07 and 08 are High, and 03, 09 and 12 are Low,
        // matching the GROUP BY counts later.
        assertEquals(Arrays.asList("01", "03", "07", "08", "09", "12"), inbox("Importance <> 'Normal'"));
        // Sizes 1024, 768 and 896 are the only ones below 1100, per the sizes in the ORDER BY
        // test.
        assertEquals(Arrays.asList("03", "09", "12"), inbox("Size < 1100"));
        assertTrue(lastFindItem().contains("IsLessThan"), lastFindItem());
        // Only 6144 and 5120 exceed 5000.
        assertEquals(Arrays.asList("01", "07"), inbox("Size > 5000"));
        assertTrue(lastFindItem().contains("IsGreaterThan"), lastFindItem());
        // a datetime column against a text on the same day (10 was received 2024-03-10T09:00:00Z)
        assertEquals(Arrays.asList("10", "11", "12"), inbox("DateTimeReceived > '2024-03-10T00:00:00Z'"));
    }

    @Test
    public void whereLike() throws Exception {
        // A trailing % is sent as a prefix match, a surrounding pair as a substring match.
        assertEquals(Arrays.asList("02", "04", "08"), inbox("Subject LIKE 'Re:%'"));
        assertTrue(lastFindItem().contains("Prefixed"), lastFindItem());
        assertEquals(Arrays.asList("01", "05"), inbox("Subject LIKE '%report%'"));
        assertTrue(lastFindItem().contains("Substring"), lastFindItem());
        // The pattern holds & and <, which must be escaped in the request XML; only 09's subject
        // has both, in that order.
        assertEquals(Arrays.asList("09"), inbox("Subject LIKE '%&%<%'"));
    }

    @Test
    public void whereIn() throws Exception {
        // Numeric IN: 5120 is 01, 768 is 09 and 896 is 12.
        assertEquals(Arrays.asList("01", "09", "12"), inbox("Size IN (768, 896, 5120)"));
        assertEquals(Arrays.asList("03", "09", "12"), inbox("Importance IN ('Low')"));
        assertEquals(Arrays.asList("02", "05"), inbox("ItemId IN ('AAMk-inbox-0002', 'AAMk-inbox-0005')"));
    }

    @Test
    public void whereAndOrNot() throws Exception {
        // Of the three High items only 07 is unread.
        assertEquals(Arrays.asList("07"), inbox("Importance = 'High' AND IsRead = false"));
        // 07 is the only item over 6000, at 6144; the OR adds it to the three Re: items.
        assertEquals(Arrays.asList("02", "04", "07", "08"), inbox("Subject LIKE 'Re:%' OR Size > 6000"));
        // NOT gives the nine items that the Re: prefix leaves out.
        assertEquals(Arrays.asList("01", "03", "05", "06", "07", "09", "10", "11", "12"), inbox("NOT (Subject LIKE 'Re:%')"));
        assertEquals(Arrays.asList("07", "08"), inbox("Size > 6000 OR FromName = 'Grace Lee'"));
        // NOT over the unread test keeps the High items 01 and 08.
        assertEquals(Arrays.asList("01", "08"), inbox("Importance = 'High' AND NOT (IsRead = false)"));
    }

    @Test
    public void orderBy() throws Exception {
        // Descending sizes, one row per item; all sizes differ, so the order is fixed.
        assertEquals(Arrays.asList("AAMk-inbox-0007|6144", "AAMk-inbox-0001|5120", "AAMk-inbox-0005|4096", "AAMk-inbox-0011|3584",
                "AAMk-inbox-0004|3072", "AAMk-inbox-0008|2560", "AAMk-inbox-0002|2048", "AAMk-inbox-0006|1536",
                "AAMk-inbox-0010|1280", "AAMk-inbox-0003|1024", "AAMk-inbox-0012|896", "AAMk-inbox-0009|768"),
                rows("SELECT ItemId, Size FROM Inbox ORDER BY Size DESC"));
        assertEquals(Arrays.asList("Bob Stone", "Carol White", "Heidi Park"), rows("SELECT DisplayName FROM Contacts ORDER BY DisplayName"));
    }

    @Test
    public void limit() throws Exception {
        assertEquals(Arrays.asList("AAMk-inbox-0001", "AAMk-inbox-0002", "AAMk-inbox-0003"),
                rows("SELECT ItemId FROM Inbox ORDER BY ItemId LIMIT 3"));
        // Without ORDER BY only the count is fixed, not which two items come back.
        assertEquals(2, rows("SELECT ItemId FROM Inbox LIMIT 2").size());
    }

    @Test
    public void pageSizeFivePagesThroughTwelve() throws Exception {
        // Counting the log first separates this query's requests from those of earlier tests.
        int before = requests().size();
        // Pagesize=5 spreads the twelve items over three FindItem pages of 5, 5 and 2, at offsets
        // 0, 5 and 10.
        List<String> ids = rows("Pagesize=5;", "SELECT ItemId FROM Inbox");
        assertEquals(12, ids.size());
        // A set of the ids is as large as the list, so no item repeats across pages.
        assertEquals(12, new java.util.HashSet<String>(ids).size());
        List<String> finds = new ArrayList<String>();
        for (String r : requests().subList(before, requests().size()))
            if (r.contains("FindItem"))
                finds.add(r);
        assertEquals(3, finds.size());
        assertTrue(finds.get(0).contains("Offset=\"0\""), finds.get(0));
        assertTrue(finds.get(1).contains("Offset=\"5\""), finds.get(1));
        assertTrue(finds.get(2).contains("Offset=\"10\""), finds.get(2));
    }

    @Test
    public void includeContentGivesBody() throws Exception {
        // By default Body is not fetched and reads as null.
        assertEquals(Arrays.asList("null"), rows("SELECT Body FROM Inbox WHERE Subject = 'Lunch on Friday?'"));
        List<String> bodies = rows("IncludeContent=true;", "SELECT ItemId, Body FROM Inbox");
        assertEquals(12, bodies.size());
        assertTrue(bodies.contains("AAMk-inbox-0003|Shall we try the new place around the corner?"), bodies.toString());
        // Selecting a single ItemId on a plain connection still returns the body.
        assertTrue(rows("SELECT Body FROM Inbox WHERE ItemId = 'AAMk-inbox-0005'").get(0).contains("on track"));
    }

    @Test
    public void includeContentKeepsIndexedAndMultiValuedColumns() throws Exception {
        String contacts = "SELECT DisplayName, EmailAddress1, EmailAddress2, EmailAddress3, BusinessPhone, MobilePhone FROM Contacts";
        String inbox = "SELECT Subject, ToRecipients, Categories FROM Inbox";
        List<String> found = rows(contacts);
        // IncludeContent changes no other column: the same rows come back either way, with the
        // null EmailAddress3 included.
        assertEquals(sorted(found), sorted(rows("IncludeContent=true;", contacts)));
        assertTrue(found.contains("Bob Stone|bob@example.com|bob.stone@home.example.net|null|+1 555 0100|+1 555 0101"), found.toString());
        found = rows(inbox);
        assertEquals(sorted(found), sorted(rows("IncludeContent=true;", inbox)));
        assertTrue(found.contains("Quarterly report|alice@example.com,carol@example.com|Finance,Reports"), found.toString());
        assertEquals(Arrays.asList("carol@example.com|+1 555 0200"),
                rows("SELECT EmailAddress1, BusinessPhone FROM Contacts WHERE ItemId = 'AAMk-contacts-0002'"));
    }

    @Test
    public void modifiedOccurrences() throws Exception {
        // Lists each modified occurrence of one master with its own id, new Start and
        // OriginalStart; occ-1 moved from 2024-03-12T14:00 to 2024-03-13T14:00.
        try (Connection c = connect(""); ResultSet rs = c.createStatement().executeQuery(
                "SELECT ItemId, OccurrenceId, Start, OriginalStart FROM Calendar_ModifiedOccurrences WHERE ItemId = 'AAMk-calendar-0002'")) {
            assertTrue(rs.next());
            assertEquals("AAMk-calendar-0002", rs.getString("ItemId"));
            assertEquals("AAMk-calendar-0002-occ-1", rs.getString("OccurrenceId"));
            assertEquals(Instant.parse("2024-03-13T14:00:00Z"), rs.getTimestamp("Start").toInstant());
            assertEquals(Instant.parse("2024-03-12T14:00:00Z"), rs.getTimestamp("OriginalStart").toInstant());
            assertTrue(rs.next());
            assertEquals("AAMk-calendar-0002-occ-2", rs.getString("OccurrenceId"));
            assertTrue(!rs.next());
        }
        // Without an ItemId filter the table refuses the query with a message saying so.
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT * FROM Calendar_ModifiedOccurrences"));
        assertTrue(e.getMessage().contains("You must specify the ItemId"), e.getMessage());
    }

    @Test
    public void groupByJoinUnion() throws Exception {
        // High 3, Low 3 and Normal 6 add up to the twelve items.
        assertEquals(Arrays.asList("High|3", "Low|3", "Normal|6"),
                rows("SELECT Importance, COUNT(*) FROM Inbox GROUP BY Importance ORDER BY Importance"));
        assertEquals(Arrays.asList("12"), rows("SELECT COUNT(*) FROM Inbox"));
        // The join matches each sender address against a contact's first email address, and four
        // inbox messages find one.
        assertEquals(Arrays.asList("Q&A session <draft>|Carol White", "Quarterly report|Bob Stone", "Re: Budget review|Carol White",
                "Weekly REPORT summary|Bob Stone"),
                sorted(rows("SELECT i.Subject, c.DisplayName FROM Inbox i JOIN Contacts c ON i.[From] = c.EmailAddress1")));
        assertEquals(Arrays.asList("Budget review", "Notes for Monday", "Offsite agenda", "Project proposal (draft)", "Thanks!"),
                sorted(rows("SELECT Subject FROM SentItems UNION SELECT Subject FROM Drafts")));
        // UNION removes duplicates, so each Importance shows once.
        assertEquals(Arrays.asList("High", "Low", "Normal"), sorted(rows("SELECT Importance FROM SentItems UNION SELECT Importance FROM Drafts")));
    }

    @Test
    public void wrongPasswordNamesThe401() {
        SQLException e = assertThrows(SQLException.class, () -> {
            // The URL is built by hand to swap in a wrong password, and the error must carry the
            // HTTP 401 status.
            try (Connection c = DriverManager.getConnection("jdbc:exchange:Server=" + url + ";User=alice@example.com;Password=wrong;")) {
                c.createStatement().executeQuery("SELECT ItemId FROM Inbox").next();
            }
        });
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    public void tablesWithoutTheirOperationNameTheError() {
        // A child table such as Calendar_RequiredAttendees also needs an ItemId, and the error
        // says so.
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT * FROM Calendar_RequiredAttendees"));
        assertTrue(e.getMessage().contains("An ItemId must be specified"), e.getMessage());
    }
}
