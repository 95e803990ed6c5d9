package cdata.jdbc.exchange;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** What the driver's tests share: the stand-ins of stubs/ (package-less: reached by reflection) and the rows of a query. */
class JdbcTests {
    // stubs/EwsStub on a free port, serving stubs/mailbox.txt to alice@example.com with the password secret.
    static Object startEws() throws Exception {
        // The stubs are in no package, so they are found by their bare class name.
        return Class.forName("EwsStub").getMethod("start", int.class, Path.class, String.class, String.class)
                .invoke(null, 0, Paths.get("stubs/mailbox.txt"), "alice@example.com", "secret");
    }

    /**
     * Port 0 lets the system pick a free port. pageSize is the number of rows the stub puts in
     * each page.
     */
    static Object startGraph(String token, int pageSize) throws Exception {
        return Class.forName("GraphStub").getMethod("start", int.class, Path.class, String.class, int.class)
                .invoke(null, 0, Paths.get("stubs/graph.json"), token, pageSize);
    }

    static String url(Object stub) throws Exception {
        return (String) stub.getClass().getMethod("getUrl").invoke(stub);
    }

    // The driver's URL for the EWS stand-in as alice.
    static String jdbcUrl(Object ews) throws Exception {
        return "jdbc:exchange:Server=" + url(ews) + ";User=alice@example.com;Password=secret;";
    }

    static void stop(Object stub) throws Exception {
        stub.getClass().getMethod("stop").invoke(stub);
    }

    @SuppressWarnings("unchecked")
    static List<String> requests(Object stub) throws Exception {
        return (List<String>) stub.getClass().getMethod("getRequests").invoke(stub);
    }

    static String lastRequest(Object stub) throws Exception {
        List<String> requests = requests(stub);
        // Fails with an IndexOutOfBoundsException when the stub has had no request yet.
        return requests.get(requests.size() - 1);
    }

    // Runs a statement with its ? parameters; the count of rows it changed.
    static int update(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
        return ps.executeUpdate();
    }

    static List<String> rows(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            // All rows are read before the statement closes, which also closes its result.
            return rows(st.executeQuery(sql));
        }
    }

    // The rows of a result, each its columns' getString joined by '|'.
    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            rows.add(row.toString());
        }
        return rows;
    }
}
