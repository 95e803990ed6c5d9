/*
 * Exercises the driver's SQL engine on expressions, functions, operators, subqueries, grouping and
 * pivots, using only literals and derived tables. Each test gets a connection opened in open and
 * closed in close. The rows helper turns each result row into its column strings joined by '|', so
 * a whole result is compared as one list's toString. Arithmetic results print as doubles ("2.0"),
 * while integer literals and counts such as CHAR_LENGTH stay integral, and the expected strings
 * depend on that difference.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LocalSqlTest {
  private Connection conn;

  @BeforeEach
  public void open() throws SQLException {
    // The URL names no Server, and every query in this class reads only literals and subqueries
    // built from them.
    conn = DriverManager.getConnection("jdbc:exchange:User=alice@example.com;Password=secret");
  }

  @AfterEach
  public void close() throws SQLException {
    conn.close();
  }

  private List<String> rows(String sql) throws SQLException {
    return JdbcTests.rows(conn, sql);
  }

  @Test
  public void selectsExpressionsWithoutATable() throws SQLException {
    // Multiplication binds first, so 2 + 2 * 4 is 2 + 8, which prints as 10.0. The || operator
    // concatenates 'a' and 'b', and the comparison prints as true.
    assertEquals("[2.0|ab|true|5|10.0]", rows("SELECT 1 + 1, 'a' || 'b', 2 > 1, CHAR_LENGTH('hello'), 2 + 2 * 4").toString());
  }

  @Test
  public void selectsScalarFunctionsOfTheFormatters() throws SQLException {
    // MEDIAN sorts its arguments 1, 5, 3 into 1, 3, 5 and takes the middle value, 3. ATN2(-1, 1)
    // is minus a quarter of pi, and ASCII of an empty string gives 0 rather than an error.
    assertEquals("[1.5707963267948966|-0.7853981633974483|A|3|65|0]", rows("SELECT ASIN(1), ATN2(-1, 1), CHAR(65), MEDIAN(1, 5, 3), ASCII('A'), ASCII('')").toString());
  }

  @Test
  public void addsAndSubtractsDatesWithAndWithoutInterval() throws SQLException {
    // ADDDATE and SUBDATE with a bare number count days. Subtracting a month from the 31st clamps
    // to the last day of the shorter month, which is the 29th here because the year is a leap
    // year. A week is seven days and a quarter is three months, and 90 MINUTE moves the time on by
    // an hour and a half.
    ResultSet rs = conn.createStatement().executeQuery("SELECT ADDDATE('2024-01-31', 1), DATE_SUB('2024-03-31', INTERVAL 1 MONTH), "
        + "DATE_ADD('2024-01-01 10:00:00', INTERVAL 90 MINUTE), SUBDATE('2024-01-10', 3), DATE_ADD('2024-01-01', INTERVAL 2 WEEK), "
        + "DATE_SUB('2024-05-15', INTERVAL 1 QUARTER)");
    assertTrue(rs.next());
    assertEquals(Timestamp.valueOf("2024-02-01 00:00:00"), rs.getTimestamp(1));
    assertEquals(Timestamp.valueOf("2024-02-29 00:00:00"), rs.getTimestamp(2));
    assertEquals(Timestamp.valueOf("2024-01-01 11:30:00"), rs.getTimestamp(3));
    assertEquals(Timestamp.valueOf("2024-01-07 00:00:00"), rs.getTimestamp(4));
    assertEquals(Timestamp.valueOf("2024-01-15 00:00:00"), rs.getTimestamp(5));
    assertEquals(Timestamp.valueOf("2024-02-15 00:00:00"), rs.getTimestamp(6));
  }

  @Test
  public void preparedStatementBindsParameters() throws SQLException {
    // The alias n lets getInt read the first column by name. 41 + 1 comes back as 42 through
    // getInt even though arithmetic results are otherwise doubles.
    PreparedStatement ps = conn.prepareStatement("SELECT ? + 1 AS n, ? || '!'");
    ps.setInt(1, 41);
    ps.setString(2, "hi");
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals(42, rs.getInt("n"));
    assertEquals("hi!", rs.getString(2));
    assertEquals(2, ps.getParameterMetaData().getParameterCount());
    // A statement whose ? is never bound fails only when it runs, and the message names that first
    // parameter @p1.
    SQLException unbound = assertThrows(SQLException.class, () -> conn.prepareStatement("SELECT ?").executeQuery());
    assertTrue(unbound.getMessage().contains("@p1"), unbound.getMessage());
  }

  @Test
  public void metaDataNamesAndTypesTheColumns() throws SQLException {
    // WHERE 1 = 0 returns no rows, yet the metadata still gives four columns, so the types come
    // from the expressions and not from row values. An unaliased column takes its expression text,
    // here "2.5", as its label.
    ResultSetMetaData md = conn.createStatement().executeQuery("SELECT 1 AS one, 'x' AS letter, 2.5, NOW() WHERE 1 = 0").getMetaData();
    assertEquals(4, md.getColumnCount());
    assertEquals("one", md.getColumnName(1));
    assertEquals(Types.INTEGER, md.getColumnType(1));
    assertEquals(Types.VARCHAR, md.getColumnType(2));
    assertEquals("2.5", md.getColumnLabel(3));
    assertEquals(Types.DOUBLE, md.getColumnType(3));
    assertEquals(Types.TIMESTAMP, md.getColumnType(4));
  }

  @Test
  public void badSqlGivesTheParsersMessage() {
    // Each message is compared word for word, so any change to the parser's or evaluator's wording
    // fails these assertions. Dividing by zero raises an error and does not yield NULL.
    assertEquals("Syntax error near [FROM].", assertThrows(SQLException.class, () -> rows("SELECT FROM")).getMessage());
    assertEquals("Expected an expression but the statement ended prematurely.", assertThrows(SQLException.class, () -> rows("SELECT 1 +")).getMessage());
    assertEquals("Expected [)] but found [end of statement].", assertThrows(SQLException.class, () -> rows("SELECT (1")).getMessage());
    assertEquals("The function [NOPE] is not supported.", assertThrows(SQLException.class, () -> rows("SELECT NOPE(1)")).getMessage());
    assertEquals("Divide by zero.", assertThrows(SQLException.class, () -> rows("SELECT 1 / 0")).getMessage());
    assertEquals("The table [Nowhere] does not exist.", assertThrows(SQLException.class, () -> rows("SELECT * FROM Nowhere")).getMessage());
  }

  @Test
  public void operatorsTakeTheirPrecedence() throws SQLException {
    // Subtraction groups from the left, so (10 - 4) - 8 gives -2.0. % and * share one level, so (7
    // % 3) * 1 gives 1.0. AND binds tighter than OR, so the fifth value is 1 = 1 OR (false AND
    // false), which is true.
    assertEquals("[14.0|20.0|-2.0|1.0|true|true]", rows("SELECT 2 + 3 * 4, (2 + 3) * 4, 10 - 4 - 8, 7 % 3 * 1, 1 = 1 OR 1 = 0 AND 1 = 0, NOT 1 = 2 AND 2 = 2").toString());
    // & is a bitwise AND: 101 & 011 leaves 001, which prints as 1.0. Concatenating with a number
    // turns it into text, giving ab1.
    assertEquals("[1.0|ab1]", rows("SELECT 5 & 3, 'a' || 'b' || 1").toString());
  }

  @Test
  public void nullsFollowThreeValuedLogic() throws SQLException {
    // A comparison with NULL is null, but AND with a false operand is false and OR with a true
    // operand is true. 3 NOT IN (1, NULL) is null because 3 might equal the unknown value. IS NOT
    // DISTINCT FROM treats two nulls as equal.
    assertEquals("[null|null|false|true|null|true|null|true]",
        rows("SELECT NULL = NULL, 1 + NULL, NULL = 1 AND 1 = 0, NULL = 1 OR 1 = 1, 3 NOT IN (1, NULL), NULL IS NULL, CHAR_LENGTH(NULL), NULL IS NOT DISTINCT FROM NULL").toString());
    // WHERE keeps a row only when its condition is true, so a null condition drops the single row.
    assertEquals("[]", rows("SELECT 1 WHERE NULL = NULL").toString());
  }

  @Test
  public void comparisonsAndLikeIgnoreCaseAndCompareNumbersAsNumbers() throws SQLException {
    // = and LIKE ignore case. '10' > 9 is true because text is compared with a number as a number;
    // compared as text, '10' would sort before '9'.
    assertEquals("[true|true|false|true|true|false]",
        rows("SELECT 'abc' = 'ABC', 'Hello' LIKE 'h%', 'Hello' LIKE '%x%', 10 > 9, '10' > 9, 2 BETWEEN 3 AND 4").toString());
  }

  @Test
  public void resultSetCastsValues() throws SQLException {
    // Column 2 is 7 / 2 = 3.5, which getInt truncates to 3 and getBigDecimal returns exactly.
    ResultSet rs = conn.createStatement().executeQuery("SELECT '42' AS n, 7 / 2, 1 = 1, NULL");
    // Before next() the cursor is on no row, so reading a value throws.
    assertThrows(SQLException.class, () -> rs.getInt(1));
    assertTrue(rs.next());
    // The label "N" finds the alias n, so lookup by column name ignores case.
    assertEquals(42, rs.getInt("N"));
    assertEquals(3, rs.getInt(2));
    assertEquals(3.5, rs.getDouble(2));
    assertEquals(new BigDecimal("3.5"), rs.getBigDecimal(2));
    assertTrue(rs.getBoolean(3));
    // A NULL column gives null from getString, sets wasNull, and reads as 0 through getInt.
    assertNull(rs.getString(4));
    assertTrue(rs.wasNull());
    assertEquals(0, rs.getInt(4));
    // A number cannot be read as a timestamp, and asking for a column name the result does not
    // have throws.
    assertThrows(SQLException.class, () -> rs.getTimestamp(2));
    assertThrows(SQLException.class, () -> rs.getString("Body"));
  }

  @Test
  public void queriesCombineRowsOfSubqueries() throws SQLException {
    // The derived table has three rows: a is 1, 2 and 3, with g set to x, y and x.
    String t = "(SELECT 1 AS a, 'x' AS g UNION ALL SELECT 2, 'y' UNION ALL SELECT 3, 'x')";
    // Group x holds a = 1 and a = 3, so its count is 2 and its sum is 4. Group y holds only a = 2.
    assertEquals("[x|2|4, y|1|2]", rows("SELECT g, COUNT(*), SUM(a) FROM " + t + " q GROUP BY g ORDER BY g").toString());
    // HAVING filters after the counting, and only group x has more than one row.
    assertEquals("[x|2]", rows("SELECT g, COUNT(*) FROM " + t + " q GROUP BY g HAVING COUNT(*) > 1").toString());
    // The IN subquery yields 1 and 3, and OR a = 2 adds 2. Sorting descending and applying LIMIT 2
    // keeps 3 and 2.
    assertEquals("[3, 2]", rows("SELECT a FROM " + t + " q WHERE a IN (SELECT a FROM " + t + " r WHERE g = 'x') OR a = 2 ORDER BY a DESC LIMIT 2").toString());
    // The LEFT JOIN keeps row 2 with a null on the right, because its only match has g = 'y' and
    // fails the second ON condition.
    assertEquals("[1|1, 2|null, 3|3]", rows("SELECT q.a, r.a FROM " + t + " q LEFT JOIN " + t + " r ON q.a = r.a AND r.g = 'x' ORDER BY 1").toString());
    // UNION without ALL removes the repeated 1.
    assertEquals("[1, 2]", rows("SELECT 1 UNION SELECT 2 UNION SELECT 1").toString());
    // ORDER BY and LIMIT apply to the whole union, using the alias n from the first branch.
    assertEquals("[3, 2]", rows("SELECT 1 AS n UNION SELECT 3 UNION SELECT 2 ORDER BY n DESC LIMIT 2").toString());
    assertEquals("[3]", rows("SELECT (SELECT MAX(a) FROM " + t + " q)").toString());
    assertEquals("[x, y]", rows("SELECT DISTINCT g FROM " + t + " q").toString());
    // COUNT(DISTINCT g) counts x and y, giving 2. COUNT(g) counts all three non-null values.
    assertEquals("[2|3]", rows("SELECT COUNT(DISTINCT g), COUNT(g) FROM " + t + " q").toString());
  }

  @Test
  public void pivotsValuesToColumnsAndBack() throws SQLException {
    // Who 'a' has x amounts 1 and 3 and a y amount of 2. Who 'b' has only an x amount of 5.
    String t = "(SELECT 'a' AS who, 'x' AS cat, 1 AS amt UNION ALL SELECT 'a', 'y', 2 UNION ALL SELECT 'b', 'x', 5 UNION ALL SELECT 'a', 'x', 3) t";
    // PIVOT groups by the remaining column, who, and sums amt into one column per listed cat
    // value: a gets x = 1 + 3 = 4 and y = 2, while b has no y and so gets null. An IN entry may
    // carry an alias.
    assertEquals("[a|4|2, b|5|null]", rows("SELECT * FROM " + t + " PIVOT (SUM(amt) FOR cat IN ([x], [y] AS why)) AS p ORDER BY who").toString());
    // The WHERE runs after the pivot and can filter on a pivoted column. b's null y is not greater
    // than 0, so b is dropped.
    assertEquals("[a|4|2]", rows("SELECT * FROM " + t + " PIVOT (SUM(amt) FOR cat IN ([x], [y])) WHERE y > 0").toString());
    assertEquals("[b|5|null]", rows("SELECT * FROM (SELECT * FROM " + t + " PIVOT (SUM(amt) FOR cat IN ([x], [y]))) q WHERE x = 5").toString());
    // UNPIVOT turns columns x and y into rows, with the column name in k and its value in v. b's
    // null y produces no row, which leaves three rows.
    assertEquals("[a|x|1, a|y|2, b|x|3]",
        rows("SELECT who, k, v FROM (SELECT 'a' AS who, 1 AS x, 2 AS y UNION ALL SELECT 'b', 3, NULL) t UNPIVOT (v FOR k IN (x, y)) u").toString());
  }
}
