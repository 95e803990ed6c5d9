/*
 * Checks the driver's connection layer. It covers how URL settings and Properties combine, how a
 * pooled connection hands out and closes logical handles, and how ConnectionUtils turns engine
 * exceptions into an ExchangeSQLException whose cause chain can be searched and walked. Each test
 * builds its own objects, so the tests share no state.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BelriVel.CodedException;
import core.ConnectionUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

public class ExchangeDriverTest {
  /**
   * The password is quoted because it contains a semicolon, the separator between settings.
   */
  static final String URL = "jdbc:exchange:Server=http://localhost:8181/EWS/Exchange.asmx;User=alice@example.com;Password='se;cret'";

  @Test
  public void connectsThroughDriverManagerWithUrlOverProperties() throws SQLException {
    Properties info = new Properties();
    info.setProperty("user", "bob@example.com");
    info.setProperty("PageSize", "50");
    // For a name given in both places the URL wins, so User stays alice; PageSize, given only in
    // info, is taken from it.
    Connection conn = DriverManager.getConnection(URL, info);
    ExchangeConnection exchange = conn.unwrap(ExchangeConnection.class);
    assertEquals("alice@example.com", exchange.getSession().getProperty("User"));
    // Property lookups ignore case, and the quotes around the password are removed.
    assertEquals("se;cret", exchange.getSession().getProperty("password"));
    assertEquals("50", exchange.getSession().getProperty("pagesize"));
    conn.close();
    assertTrue(conn.isClosed());
    assertThrows(SQLException.class, () -> conn.createStatement());
    // A URL without the jdbc:exchange: prefix, and one whose quote is never closed, both fail with
    // SQLException.
    assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:Server=x"));
    assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:exchange:User=a;Password='open"));
  }

  @Test
  public void pooledConnectionClosesOnlyTheLogicalHandle() throws SQLException {
    ExchangeConnectionPoolDataSource ds = new ExchangeConnectionPoolDataSource(URL);
    PooledConnection pooled = ds.getPooledConnection();
    List<String> events = new ArrayList<String>();
    pooled.addConnectionEventListener(new ConnectionEventListener() {
      public void connectionClosed(ConnectionEvent event) {
        // Records the event's exception, which is null for an ordinary close.
        events.add("closed " + event.getSQLException());
      }

      public void connectionErrorOccurred(ConnectionEvent event) {
        events.add("error");
      }
    });
    Connection first = pooled.getConnection();
    // Closing the logical handle fires connectionClosed with no exception but leaves the pooled
    // connection open for another getConnection.
    first.close();
    assertTrue(first.isClosed());
    assertEquals("[closed null]", events.toString());
    Connection second = pooled.getConnection();
    assertFalse(second.isClosed());
    assertEquals(URL, second.getMetaData().getURL());
    // Closing the pooled connection also closes its open handle, fires a second closed event and
    // refuses any further handles.
    pooled.close();
    assertTrue(second.isClosed());
    assertThrows(SQLException.class, () -> pooled.getConnection());
    assertEquals("[closed null, closed null]", events.toString());
  }

  @Test
  public void engineErrorsBecomeSearchableRecords() throws Exception {
    // toSQLException returns null for null and returns an SQLException as the same object; other
    // throwables are wrapped.
    assertNull(ConnectionUtils.toSQLException(null));
    SQLException plain = new SQLException("x");
    assertSame(plain, ConnectionUtils.toSQLException(plain));
    // The wrapper keeps the outer message and records each throwable in the cause chain as a
    // source found by its simple class name, so the nested CodedException's code 401 can be read
    // back as an int.
    SQLException ex = ConnectionUtils.toSQLException(new RuntimeException("outer", new CodedException("401", "Unauthorized")));
    ExchangeSQLException driverEx = (ExchangeSQLException) ex;
    assertEquals("outer", ex.getMessage());
    assertTrue(driverEx.containsErrorSource("CodedException"));
    assertFalse(driverEx.containsErrorSource("IOException"));
    assertEquals(401, driverEx.getErrorCodeFromSource("CodedException"));
    assertTrue(driverEx.containsErrorCode(401));
    assertEquals("outer", driverEx.findErrorProperty("message"));
    List<String> seen = new ArrayList<String>();
    // visit reports the message as a header, then each record's fields from the top of the chain:
    // index 0 for the RuntimeException, index 1 for the CodedException with its Code.
    driverEx.visit(new IDriverExceptionVisitor() {
      public void exceptionInfo(String header) {
        seen.add(header);
      }

      public void nextRecordFromTop(String type, int seq, String field, String value, java.util.Map<String, String> meta) {
        seen.add(seq + field + "=" + value);
      }
    });
    assertEquals("[outer, 0Source=RuntimeException, 0Message=outer, 1Source=CodedException, 1Code=401, 1Message=Unauthorized]", seen.toString());
  }
}
