/*
 * Checks what the driver writes to its Logfile at two Verbosity levels while querying the EWS
 * stub, then replays recorded HTTP exchanges from files with no server listening. select opens a
 * connection from the URL, runs one query, returns the first two columns of each row joined by
 * '|', one line per row, and closes both connection and result through try-with-resources.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Logfile and Verbosity against the EWS stand-in; the playback of recorded exchanges with no server. */
public class LogAndPlaybackTest {
    /**
     * The Subject constant in this filter appears in the sent request, which is what the playback
     * compares against its recording.
     */
    static final String SQL = "SELECT Subject, FromName FROM Inbox WHERE Subject = 'Quarterly report'";

    private static String select(String url, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (rs.next())
                rows.append(rs.getString(1)).append('|').append(rs.getString(2)).append('\n');
            return rows.toString();
        }
    }

    @Test
    public void logfileHoldsWhatTheVerbosityAdds() throws Exception {
        Object stub = JdbcTests.startEws();
        Path dir = Files.createTempDirectory("log");
        try {
            // At Verbosity 1 the log holds the executed SQL but not the request XML. At 3 it also
            // holds the FindItem request and the item content. Each level writes its own file.
            for (int verbosity : new int[] { 1, 3 }) {
                Path log = dir.resolve("v" + verbosity + ".log");
                select(JdbcTests.jdbcUrl(stub) + "Logfile=" + log + ";Verbosity=" + verbosity + ";", SQL);
                String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
                assertTrue(text.contains("Executing: " + SQL), text);
                assertEquals(verbosity == 3, text.contains("<m:FindItem Traversal=\"Shallow\">"), text);
                assertEquals(verbosity == 3, text.contains("<t:Subject>Quarterly report</t:Subject>"), text);
                assertFalse(text.contains("c2VjcmV0"), text);
            }
        } finally {
            JdbcTests.stop(stub);
        }
    }

    @Test
    public void recordedExchangesPlayBackWithoutAServer() throws Exception {
        // __HttpTestFile points at a folder of recordings, and the file name appended to it
        // chooses the recording. The Server URL is not reached.
        String url = "jdbc:exchange:Server=http://localhost:8115/EWS/Exchange.asmx;User=alice@example.com;Password=secret;"
                + "__HttpTestFile=src/test/resources/playback/";
        assertEquals("Quarterly report|Bob Stone\n", select(url + "inbox.txt;", SQL));
        // Changing the constant makes the request differ from the recording. The error then names
        // the mismatched element, the recording's line range, and both the expected and actual
        // values.
        SQLException e = assertThrows(SQLException.class, () -> select(url + "inbox.txt;", SQL.replace("Quarterly report", "Other")));
        assertTrue(e.getMessage().contains("'t:Constant' does not match. Lines: 5-43. Expected: [Quarterly report], actual: [Other]"),
                e.getMessage());
        // Replaying the disconnect recording surfaces "Disconnect error" as the exception message.
        e = assertThrows(SQLException.class, () -> select(url + "disconnect.txt;", SQL));
        assertEquals("Disconnect error", e.getMessage());
    }
}
