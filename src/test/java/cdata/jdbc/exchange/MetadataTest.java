/*
 * Checks the driver's schema answers: DatabaseMetaData calls, the sys_ system tables, DESCRIBE and
 * SHOW, covering the EWS tables and the test scripts found on the class path. Each test opens a
 * connection in open, keeps its DatabaseMetaData in meta, and closes the connection in close. The
 * rows helper reads only the named columns of each row and joins them with '|', so the assertions
 * compare selected columns as strings.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DatabaseMetaData, the system tables, DESCRIBE and SHOW, answered from the scripts of the class path (the EWS
 * tables, and test/resources/resources/Test*.rsd and TestProc.rsb).
 */
public class MetadataTest {
    private Connection conn;
    private DatabaseMetaData meta;

    @BeforeEach
    public void open() throws SQLException {
        // The credentials are arbitrary, and nothing in this class starts a server.
        conn = DriverManager.getConnection("jdbc:exchange:User=a;Password=b");
        meta = conn.getMetaData();
    }

    @AfterEach
    public void close() throws SQLException {
        conn.close();
    }

    // The rows of a result, each the getString of the columns named joined by '|'.
    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        // getString reads by column name, and a null value is appended as the text "null".
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (String c : columns)
                row.append(row.length() > 0 ? "|" : "").append(rs.getString(c));
            rows.add(row.toString());
        }
        // The result set is closed once read, so the metadata and query calls leave no open
        // results behind.
        rs.close();
        return rows;
    }

    private List<String> query(String sql, String... columns) throws SQLException {
        return rows(conn.createStatement().executeQuery(sql), columns);
    }

    @Test
    public void tablesWithTheirTypesByPatternAndTypes() throws SQLException {
        // A null catalog, a null schema, the pattern "%" and a null types array list everything.
        // Each entry reads catalog CData and schema EWS.
        List<String> all = rows(meta.getTables(null, null, "%", null), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE");
        assertTrue(all.contains("CData|EWS|Inbox|TABLE"), all.toString());
        assertTrue(all.contains("CData|EWS|RoomLists|VIEW"), all.toString());
        assertTrue(all.contains("CData|EWS|TestItems|TABLE"), all.toString());
        // The types array restricts the match, so of the tables beginning with Calendar only one
        // is a view.
        assertEquals("[Calendar_ModifiedOccurrences]", rows(meta.getTables(null, null, "Calendar%", new String[] { "VIEW" }), "TABLE_NAME").toString());
        // The backslash escapes the underscore, which in a pattern would otherwise match any
        // single character.
        assertEquals("[Calendar_RequiredAttendees]", rows(meta.getTables(null, null, "Calendar\\_RequiredAttendees", null), "TABLE_NAME").toString());
        assertEquals("[TABLE, VIEW]", rows(meta.getTableTypes(), "TABLE_TYPE").toString());
        assertEquals("[CData]", rows(meta.getCatalogs(), "TABLE_CAT").toString());
        assertEquals("[EWS|CData]", rows(meta.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG").toString());
        // 93 is Types.TIMESTAMP.
        assertTrue(rows(meta.getTypeInfo(), "TYPE_NAME", "DATA_TYPE").contains("TIMESTAMP|93"));
        // Sorting descending puts Rooms before Inbox. Rooms allows no writes, and Inbox allows all
        // three.
        assertEquals("[false|false|false, true|true|true]", query("SELECT IsInsertable, IsUpdateable, IsDeletable FROM sys_tables "
                + "WHERE TableName IN ('Rooms', 'Inbox') ORDER BY TableName DESC", "IsInsertable", "IsUpdateable", "IsDeletable").toString());
    }

    @Test
    public void columnsWithJdbcTypesAndKeys() throws SQLException {
        // DATA_TYPE holds java.sql.Types codes: 12 is VARCHAR, 3 is DECIMAL and 93 is TIMESTAMP. A
        // column without a description ends its row with an empty field, so REMARKS is then an
        // empty string and not null.
        List<String> columns = rows(meta.getColumns(null, null, "TestItems", "%"), "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                "DECIMAL_DIGITS", "NULLABLE", "IS_NULLABLE", "ORDINAL_POSITION", "REMARKS");
        assertEquals(10, columns.size());
        assertEquals("Id|12|VARCHAR|20|0|1|YES|1|", columns.get(0));
        assertEquals("Amount|3|DECIMAL|0|2|1|YES|4|", columns.get(3));
        assertEquals("Created|93|TIMESTAMP|0|0|1|YES|6|When the item was made.", columns.get(5));
        assertEquals("[Created]", rows(meta.getColumns(null, null, "TestItems", "Cr%"), "COLUMN_NAME").toString());
        assertEquals("[Inbox|ItemId]", rows(meta.getPrimaryKeys(null, null, "Inbox"), "TABLE_NAME", "COLUMN_NAME").toString());
        // An unknown table gives an empty result here, whereas DESCRIBE of an unknown table
        // throws.
        assertEquals("[]", rows(meta.getColumns(null, null, "NoSuchTable", "%"), "COLUMN_NAME").toString());
    }

    @Test
    public void proceduresAndTheirInputsAndOutputs() throws SQLException {
        assertEquals("[TestProc|A procedure of the tests.]", rows(meta.getProcedures(null, null, "Test%"), "PROCEDURE_NAME", "REMARKS").toString());
        // COLUMN_TYPE 1 is an input and 4 an output. Target is VARCHAR and the only non-nullable
        // entry, Count is INTEGER, and Result is BOOLEAN.
        assertEquals("[Target|1|12|0|1, Count|1|4|1|2, Result|4|16|1|3]", rows(meta.getProcedureColumns(null, null, "TestProc", "%"),
                "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "NULLABLE", "ORDINAL_POSITION").toString());
    }

    @Test
    public void systemTablesDescribeAndShow() throws SQLException {
        List<String> contacts = query("SELECT ColumnName, DataTypeName FROM sys_tablecolumns WHERE TableName = 'Contacts'", "ColumnName", "DataTypeName");
        assertEquals("ItemId|VARCHAR", contacts.get(0));
        assertTrue(contacts.contains("DateTimeCreated|TIMESTAMP"), contacts.toString());
        // DESCRIBE returns the data type as a Types code. ItemId is both the key and read-only.
        List<String> inbox = query("DESCRIBE Inbox", "ColumnName", "DataType", "IsKey", "IsReadOnly");
        assertEquals(20, inbox.size());
        assertEquals("ItemId|12|true|true", inbox.get(0));
        assertEquals("Subject|12|false|false", inbox.get(2));
        // "inbox" in lower case gives the same rows as DESCRIBE Inbox, so table names resolve
        // regardless of case.
        assertEquals(inbox, query("SHOW COLUMNS FROM inbox", "ColumnName", "DataType", "IsKey", "IsReadOnly"));
        assertTrue(query("SHOW TABLES", "TableName").contains("Tasks"));
        // The parameters come back in their declared order, inputs first.
        assertEquals("[Target, Count, Result]", query("SHOW PROCEDUREPARAMETERS FROM TestProc", "ColumnName").toString());
        // Both unknown names make the error message name them.
        SQLException e = assertThrows(SQLException.class, () -> query("DESCRIBE NoSuchTable"));
        assertTrue(e.getMessage().contains("NoSuchTable"), e.getMessage());
        e = assertThrows(SQLException.class, () -> query("SELECT * FROM sys_nothing"));
        assertTrue(e.getMessage().contains("sys_nothing"), e.getMessage());
    }
}
