/*
 * Runs the stored procedures and the RoomLists and Rooms views through the driver against the EWS
 * stub. Before each test a new stub is started and a connection opened on it, and afterwards both
 * are shut down, so mail sent, items moved and attachments made do not leak between tests. EXEC
 * results go through the same rows helper as queries and compare as '|'-joined strings. Some tests
 * also read the last request the stub received to check what was sent.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stored procedures and the RoomLists and Rooms views through the driver, each test on a fresh EWS stand-in. */
public class ProceduresTest {
    private Object stub;
    private Connection connection;

    @BeforeEach
    public void start() throws Exception {
        // The stub starts first because the connection URL needs its port.
        stub = JdbcTests.startEws();
        connection = DriverManager.getConnection(JdbcTests.jdbcUrl(stub));
    }

    @AfterEach
    public void stop() throws Exception {
        // The connection closes before the stub stops.
        connection.close();
        JdbcTests.stop(stub);
    }

    private List<String> rows(String sql) throws SQLException {
        return JdbcTests.rows(connection, sql);
    }

    @Test
    public void sendMailWithTwoRecipientsAndAnAttachment() throws Exception {
        // SendMail answers with a single row, "true". The recipients are one comma-separated
        // string and are read back from SentItems in the same form.
        assertEquals(Arrays.asList("true"), rows("EXEC SendMail @ToRecipients = 'bob@example.com,carol@example.com', @Subject = 'Report',"
                + " @Content = '<p>Attached.</p>', @AttachmentContent = 'aGVsbG8=', @AttachmentName = 'hello.txt'"));
        String sent = rows("SELECT ItemId, ToRecipients FROM SentItems WHERE Subject = 'Report'").get(0);
        assertTrue(sent.endsWith("|bob@example.com,carol@example.com"), sent);
        // The first '|' field of the sent row is its ItemId, used here to look up its attachment
        // id.
        String id = rows("SELECT Attachments FROM SentItems WHERE ItemId = '" + sent.split("\\|")[0] + "'").get(0);
        // The GetAttachment row starts with the attachment id, its name and a text/plain content
        // type.
        assertTrue(rows("EXEC GetAttachment @AttachmentIds = '" + id + "'").get(0).startsWith(id + "|hello.txt|text/plain|"));
    }

    @Test
    public void sendItemSendsADraft() throws Exception {
        // Sending draft 0001 moves it from Drafts into SentItems, leaving only 0002 in Drafts.
        assertEquals(Arrays.asList("Success|NoError|null"), rows("EXEC SendItem @ItemId = 'AAMk-drafts-0001'"));
        assertEquals(Arrays.asList("AAMk-drafts-0002"), rows("SELECT ItemId FROM Drafts"));
        assertEquals(Arrays.asList("Project proposal (draft)"), rows("SELECT Subject FROM SentItems WHERE ItemId = 'AAMk-drafts-0001'"));
        // @SavedItemFolder is sent as a FolderId in the request, which is checked through
        // lastRequest.
        rows("EXEC SendItem @ItemId = 'AAMk-drafts-0002', @SavedItemFolder = 'Items'");
        assertTrue(JdbcTests.lastRequest(stub).contains("<t:FolderId Id=\"Items\"/>"), JdbcTests.lastRequest(stub));
    }

    @Test
    public void moveItemToADistinguishedAndToACustomFolder() throws Exception {
        // DeletedItems is given by its distinguished name.
        rows("EXEC MoveItem @ItemId = 'AAMk-inbox-0003', @FolderDisplayName = 'DeletedItems'");
        assertEquals(Arrays.asList("Lunch on Friday?"), rows("SELECT Subject FROM DeletedItems WHERE ItemId = 'AAMk-inbox-0003'"));
        // Arguments here are positional, with NULL in the second slot. The row returns the item
        // id, a change key of "CK-" plus digits, Success, NoError and null.
        assertTrue(rows("EXECUTE MoveItem 'AAMk-inbox-0004', NULL, 'Projects'").get(0).matches("AAMk-inbox-0004\\|CK-\\d+\\|Success\\|NoError\\|null"));
        assertEquals(10, rows("SELECT ItemId FROM Inbox").size());
        // A folder name that matches nothing raises this fixed message.
        SQLException e = assertThrows(SQLException.class, () -> rows("EXEC MoveItem @ItemId = 'AAMk-inbox-0005', @FolderDisplayName = 'Nowhere'"));
        assertEquals("The folder specified, does not exist.", e.getMessage());
    }

    @Test
    public void attachmentsAreCreatedWrittenAndDeleted(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("notes.txt"), "attached bytes\n".getBytes(StandardCharsets.UTF_8));
        Path out = Files.createDirectory(dir.resolve("out"));
        // CreateAttachment returns the new attachment's id, which then shows in the item's
        // Attachments column.
        String id = rows("EXEC CreateAttachment @ItemId = 'AAMk-inbox-0002', @Attachments = '" + file + "'").get(0);
        assertEquals(Arrays.asList("true|" + id), rows("SELECT HasAttachments, Attachments FROM Inbox WHERE ItemId = 'AAMk-inbox-0002'"));
        String get = "EXEC GetAttachment @AttachmentIds = '" + id + "', @AttachmentFolder = '" + out + "', @Overwrite = false";
        String row = rows(get).get(0);
        // 15 is the byte length of "attached bytes\n": 8 + 1 + 5 + 1.
        assertTrue(row.startsWith(id + "|notes.txt|text/plain|null|null|15|"), row);
        // Fetching again with @Overwrite = false keeps the first file and writes the copy as
        // notes(1).txt.
        rows(get);
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(out.resolve("notes.txt")));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(out.resolve("notes(1).txt")));
        assertEquals(Arrays.asList("true"), rows("EXEC DeleteAttachment @AttachmentIds = '" + id + "'"));
        // Once deleted, the attachment lookup fails with the Exchange error code and text.
        SQLException e = assertThrows(SQLException.class, () -> rows("EXEC GetAttachment @AttachmentIds = '" + id + "'"));
        assertEquals("ExchangeError [ErrorItemNotFound] The specified object was not found in the store.", e.getMessage());
        Files.write(dir.resolve("notes2.txt"), "more bytes\n".getBytes(StandardCharsets.UTF_8));
        // The wildcard notes*.txt matches notes.txt and notes2.txt, so two comma-separated ids
        // come back.
        String ids = rows("EXEC CreateAttachment @ItemId = 'AAMk-inbox-0003', @Attachments = '" + dir.resolve("notes*.txt") + "'").get(0);
        assertEquals(2, ids.split(",").length, ids);
    }

    @Test
    public void oofSettingsOfAUser() throws Exception {
        assertEquals(Arrays.asList("Scheduled|All|2024-07-01 00:00:00.0|2024-07-15 00:00:00.0|I am on leave until 15 July.|"
                + "I am out of the office until 15 July."), rows("EXEC GetUserOofSettings @User = 'alice@example.com'"));
        // The user can also be passed positionally. An unknown mailbox gives an error naming
        // ErrorNonExistentMailbox.
        SQLException e = assertThrows(SQLException.class, () -> rows("EXEC GetUserOofSettings 'nobody@example.com'"));
        assertTrue(e.getMessage().contains("ErrorNonExistentMailbox"), e.getMessage());
    }

    @Test
    public void availabilityOfTwoMailboxesInAWindow() throws Exception {
        String window = ", @StartTime = '2024-03-04T00:00:00', @EndTime = '2024-03-06T00:00:00'";
        // @Mailboxes takes a comma-separated list, with a space after the comma.
        List<String> rows = rows("EXEC GetUserAvailability @Mailboxes = 'alice@example.com, bob@example.com'" + window);
        try (Statement st = connection.createStatement()) {
            // Rows inserted into Mailboxes#TEMP on this connection can stand in for the list:
            // passing the temp table's name must give the same rows.
            st.execute("INSERT INTO Mailboxes#TEMP (Address, AttendeeType) VALUES ('alice@example.com', 'Required')");
            st.execute("INSERT INTO Mailboxes#TEMP (Address, AttendeeType) VALUES ('bob@example.com', 'Optional')");
        }
        assertEquals(rows, rows("EXEC GetUserAvailability @Mailboxes = 'Mailboxes#TEMP'" + window));
        List<String> busy = new ArrayList<String>();
        for (String r : rows)
            busy.add(String.join("|", Arrays.asList(r.split("\\|")).subList(0, 6)));
        // Alice's rows carry calendar item ids, and a recurring occurrence adds a suffix. Bob's
        // rows carry his address joined to the start time.
        assertEquals(Arrays.asList("alice@example.com|2024-03-04 09:00:00.0|2024-03-04 10:00:00.0|Busy|AAMk-calendar-0001|Project kickoff",
                "alice@example.com|2024-03-05 14:00:00.0|2024-03-05 15:00:00.0|Busy|AAMk-calendar-0002_20240305|Team sync",
                "bob@example.com|2024-03-04 09:00:00.0|2024-03-04 10:00:00.0|Busy|bob@example.com:2024-03-04T09:00:00Z|Project kickoff",
                "bob@example.com|2024-03-05 13:00:00.0|2024-03-05 13:30:00.0|Tentative|bob@example.com:2024-03-05T13:00:00Z|Lunch with Dave"), busy);
        // A named zone is sent as bias rules. For America/New_York: a base bias of 300 minutes,
        // daylight time at -60 from the second Sunday of March at 02:00, and standard time from
        // the first Sunday of November.
        rows("EXEC GetUserAvailability @Mailboxes = 'bob@example.com', @Timezone = 'America/New_York'" + window);
        String zone = JdbcTests.lastRequest(stub).replaceAll("\\s+", "");
        assertTrue(zone.contains("<Bias>300</Bias><StandardTime><Bias>0</Bias><Time>02:00:00</Time><DayOrder>1</DayOrder><Month>11</Month>"
                + "<DayOfWeek>Sunday</DayOfWeek></StandardTime><DaylightTime><Bias>-60</Bias><Time>02:00:00</Time><DayOrder>2</DayOrder>"
                + "<Month>3</Month><DayOfWeek>Sunday</DayOfWeek></DaylightTime>"), zone);
    }

    @Test
    public void roomListsAndTheirRooms() throws Exception {
        assertEquals(Arrays.asList("Building A|building-a@example.com", "Building B|building-b@example.com"), rows("SELECT * FROM RoomLists"));
        assertEquals(Arrays.asList("Room 101|room101@example.com|building-a@example.com", "Room 102|room102@example.com|building-a@example.com"),
                rows("SELECT * FROM Rooms WHERE RoomListEmailAddress = 'building-a@example.com'"));
        // Rooms fails unless the query filters on RoomListEmailAddress.
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT * FROM Rooms"));
        assertEquals("A room list email address is required when querying the Rooms table", e.getMessage());
        // An address the server cannot resolve surfaces as the Exchange error code with its text.
        e = assertThrows(SQLException.class, () -> rows("SELECT * FROM Rooms WHERE RoomListEmailAddress = 'R&D@example.com'"));
        assertEquals("ExchangeError [ErrorNameResolutionNoResults] No results were found.", e.getMessage());
    }

    @Test
    public void callableStatementTakesPositionalAndNamedInputsAndGivesOutputs() throws Exception {
        // The JDBC call escape with one positional input. The output registered by name is
        // readable after executeQuery, and index 2 reads "All", the second field of the result
        // row.
        try (CallableStatement cs = connection.prepareCall("{call GetUserOofSettings(?)}")) {
            cs.setString(1, "alice@example.com");
            cs.registerOutParameter("OofState", java.sql.Types.VARCHAR);
            assertEquals(1, JdbcTests.rows(cs.executeQuery()).size());
            assertEquals("Scheduled", cs.getString("OofState"));
            assertEquals("All", cs.getString(2));
        }
        // Leading blanks before the escape are accepted.
        try (CallableStatement cs = connection.prepareCall("  {call GetUserOofSettings(?)}")) {
            cs.setString(1, "alice@example.com");
            assertEquals(1, JdbcTests.rows(cs.executeQuery()).size());
        }
        // A call with no parentheses takes its inputs by name. After execute, getString("ItemId")
        // returns the moved item's id.
        try (CallableStatement cs = connection.prepareCall("{call MoveItem}")) {
            cs.setString("ItemId", "AAMk-inbox-0001");
            cs.setString("FolderDisplayName", "JunkEmail");
            cs.execute();
            assertEquals("AAMk-inbox-0001", cs.getString("ItemId"));
        }
        assertEquals(3, rows("SELECT ItemId FROM JunkEmail").size());
    }

    @Test
    public void callsWithoutARequiredInputOrOfAnUnknownProcedureFail() {
        // The three failures are a missing required input, an unknown procedure and an unknown
        // input name, and each message is fixed.
        SQLException e = assertThrows(SQLException.class, () -> rows("EXEC MoveItem @ItemId = 'AAMk-inbox-0001'"));
        assertEquals("The input [FolderDisplayName] is required for procedure [MoveItem].", e.getMessage());
        e = assertThrows(SQLException.class, () -> rows("EXEC NoSuchProcedure @A = 1"));
        assertEquals("The procedure [NoSuchProcedure] does not exist.", e.getMessage());
        e = assertThrows(SQLException.class, () -> rows("EXEC MoveItem @ItemId = 'x', @Folder = 'Inbox'"));
        assertEquals("The procedure [MoveItem] has no input [Folder].", e.getMessage());
    }
}
