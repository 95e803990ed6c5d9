/*
 * Checks tables defined as scripts, whose rows come from the op registered under "testRows", both
 * through JDBC queries and through EngineConnection column metadata. The op class is put in the
 * engine cache once before all tests. Each test then gets its own connection, which is closed
 * after it. The expected values come from the scripts' column definitions and the rows the op
 * returns.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import BelriVel.ColumnInfo;
import BelriVel.EngineConnection;
import BelriVel.RsbEngine;
import BelriVel.TestRowsOp;

/**
 * Tables as scripts through the driver: the rows of test/resources/resources/Test*.rsd, which call the op testRows.
 */
public class ScriptTableTest {
    /**
     * A fresh connection for each test, so no state is carried from one test to the next.
     */
    private Connection conn;

    @BeforeAll
    public static void register() {
        // The scripts find the op by name, so it must be in the engine cache before any query
        // runs.
        RsbEngine.getCache().put("testRows", TestRowsOp.class);
    }

    @BeforeEach
    public void open() throws SQLException {
        conn = DriverManager.getConnection("jdbc:exchange:User=a;Password=b");
    }

    @AfterEach
    public void close() throws SQLException {
        conn.close();
    }

    // The values of a column of the rows of a query.
    private List<String> column(String sql, String name) throws SQLException {
        // Reads every row of the query and collects the named column, which gives null for rows
        // without a value.
        ResultSet rs = conn.createStatement().executeQuery(sql);
        List<String> values = new ArrayList<String>();
        while (rs.next())
            values.add(rs.getString(name));
        return values;
    }

    @Test
    public void selectReturnsTheOpsRowsWithTheInfosColumns() throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM TestItems");
        ResultSetMetaData md = rs.getMetaData();
        // The names and types arrays are parallel: index i describes column i + 1 of the result.
        String[] names = { "Id", "Num", "Price", "Amount", "Flag", "Created", "Total", "PageSize", "Echo", "Fail" };
        int[] types = { Types.VARCHAR, Types.INTEGER, Types.DOUBLE, Types.DECIMAL, Types.BOOLEAN, Types.TIMESTAMP, Types.BIGINT,
                Types.INTEGER, Types.VARCHAR, Types.VARCHAR };
        assertEquals(names.length, md.getColumnCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], md.getColumnName(i + 1));
            assertEquals(types[i], md.getColumnType(i + 1), names[i]);
            assertEquals("TestItems", md.getTableName(i + 1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(i + 1));
            // Only the first two columns, Id and Num, are read-only.
            assertEquals(i == 0 || i == 1, md.isReadOnly(i + 1), names[i]);
        }
        // The precision of Id is its declared size of 20, which getColumnsReadsTheInfo reads as
        // getSize.
        assertEquals(20, md.getPrecision(1));
        assertTrue(rs.next());
        assertEquals("item1", rs.getString("Id"));
        assertEquals(1, rs.getInt("Num"));
        assertEquals(1.5, rs.getDouble("Price"), 0);
        assertEquals(new BigDecimal("1.25"), rs.getBigDecimal("Amount"));
        assertFalse(rs.getBoolean("Flag"));
        // The timestamp keeps its half-second fraction in UTC.
        assertEquals(Timestamp.from(Instant.parse("2024-01-02T10:30:00.5Z")), rs.getTimestamp("Created"));
        assertEquals(3L, rs.getLong("Total"));
        // Echo is empty when the query passes no Echo value.
        assertNull(rs.getString("Echo"));
        // The second row differs from the first in Flag, which is true there.
        assertTrue(rs.next());
        assertTrue(rs.getBoolean("Flag"));
        assertTrue(rs.next());
        assertEquals("item3", rs.getString("Id"));
        // The op returns exactly three rows.
        assertFalse(rs.next());
    }

    @Test
    public void getColumnsReadsTheInfo() throws Exception {
        // Column information is read directly from the engine, without a JDBC connection; the
        // indexes follow the same column order as the SELECT.
        ColumnInfo[] columns = new EngineConnection("exchange").getColumns(null, null, "TestItems", null);
        assertEquals(10, columns.length);
        assertTrue(columns[0].isKey());
        assertTrue(columns[0].isReadOnly());
        assertEquals(20, columns[0].getSize());
        assertEquals("test:Id", columns[0].getAttribute("other:fielduri"));
        // Amount, column index 3, is declared with precision 10 and scale 2, which fits the value
        // 1.25 read in the first test.
        assertEquals(10, columns[3].getPrecision());
        assertEquals(2, columns[3].getScale());
        // Amount cannot be searched, while Flag, the next column, can.
        assertFalse(columns[3].isSearchable());
        assertTrue(columns[4].isSearchable());
        assertEquals("When the item was made.", columns[5].getDescription());
    }

    @Test
    public void aMissingRequiredInputIsAnError() throws SQLException {
        // TestRequired declares Echo as a required input, so a query without it fails before any
        // row is returned.
        SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM TestRequired"));
        assertEquals("The input [Echo] is required for table [TestRequired].", e.getMessage());
        // With Echo given, each of the three rows echoes the input back.
        assertEquals("[x, x, x]", column("SELECT * FROM TestRequired WHERE Echo = 'x'", "Echo").toString());
    }

    @Test
    public void anErrorOfTheOpArrivesAsAnSQLException() {
        // Passing 'boom' as Fail makes the op fail, and its message is carried into the
        // SQLException.
        SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM TestItems WHERE Fail = 'boom'"));
        assertTrue(e.getMessage().contains("boom"), e.getMessage());
    }
}
