/*
 * Checks that a text column read through the driver comes back as a Blob of its UTF-8 bytes, and
 * SQL NULL as a null Blob.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

public class ValueCastTest {

  /**
   * Fails the test unless the query yields a row, and leaves the cursor on that first row.
   */
  private static ResultSet query(Connection conn, String sql) throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery(sql);
    assertTrue(rs.next());
    return rs;
  }

  @Test
  public void readsTextAsBlob() throws Exception {
    try (Connection conn = DriverManager.getConnection("jdbc:exchange:User=a;Password=b")) {
      ResultSet rs = query(conn, "SELECT 'abc', NULL");
      Blob blob = rs.getBlob(1);
      assertEquals(3, blob.length());
      assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), blob.getBytes(1, 3));
      // Blob positions start at 1: asking for 10 bytes of the 3-byte value gives only 3, and
      // position 4, past the end, gives none.
      assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), blob.getBytes(1, 10));
      assertEquals(0, blob.getBytes(4, 1).length);
      assertEquals('a', rs.getBinaryStream(1).read());
      assertNull(rs.getBlob(2));
      assertTrue(rs.wasNull());
    }
  }
}
