/*
 * Answers SELECTs on the sys_* tables. readTable finds the table's column list in TABLES, builds a
 * ColumnInfo for each column, and hands these with the rows built by rows to QueryAnalyzer, which
 * returns the plan. rows branches on the canonical table name and walks fixed lists, the procedure
 * scripts, or the connection's table scripts plus its custom tables. It produces one Object[] per
 * row, with positions that follow that table's columns in TABLES.
 */
package BelriVel;

import java.sql.JDBCType;
import java.util.Vector;

/**
 * The statement of a query of the driver's system tables, sys_*. Their rows are made from the definitions the
 * driver has: the table scripts (.rsd) and procedure scripts (.rsb) and their infos, joined with ServiceSchema's
 * list of the tables of the connection's schema (TABLE or VIEW, description, insertable, updateable, deletable).
 */
public class MetaCommandStatement extends SelectBuilder {
    static final String CATALOG = "CData";
    /**
     * Each entry is the table name followed by its columns, written as "Name" or "Name:type"; a
     * column without a type gets ScriptTable.typeOf(null). This order fixes the column order, and
     * every row array built in rows must list its values in the same order.
     */
    private static final String[][] TABLES = {
        { "sys_catalogs", "CatalogName" },
        { "sys_schemas", "CatalogName", "SchemaName" },
        { "sys_tables", "CatalogName", "SchemaName", "TableName", "TableType", "Description", "IsInsertable:boolean",
            "IsUpdateable:boolean", "IsDeletable:boolean" },
        { "sys_tablecolumns", "CatalogName", "SchemaName", "TableName", "ColumnName", "DataType:int", "DataTypeName",
            "Length:int", "NumericPrecision:int", "NumericScale:int", "IsNullable:boolean", "Description", "Ordinal:int",
            "IsAutoIncrement:boolean", "IsGeneratedColumn:boolean", "IsReadOnly:boolean", "IsKey:boolean", "IsHidden:boolean" },
        { "sys_keycolumns", "CatalogName", "SchemaName", "TableName", "ColumnName", "IsKey:boolean", "PrimaryKeyName" },
        { "sys_indexes", "CatalogName", "SchemaName", "TableName", "IndexName", "ColumnName", "IsUnique:boolean",
            "IsPrimary:boolean", "OrdinalPosition:int", "SortOrder" },
        { "sys_foreignkeys", "CatalogName", "SchemaName", "TableName", "ColumnName", "ReferencedCatalogName",
            "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName", "ForeignKeyName" },
        { "sys_procedures", "CatalogName", "SchemaName", "ProcedureName", "Description", "ProcedureType" },
        { "sys_procedureparameters", "CatalogName", "SchemaName", "ProcedureName", "ColumnName", "Direction:int",
            "DataType:int", "DataTypeName", "NumericPrecision:int", "Length:int", "NumericScale:int", "IsNullable:boolean",
            "Description", "Ordinal:int" },
        { "sys_datatypes", "TypeName", "DataType:int", "Precision:int" } };
    // The types of the scripts' xs:type, with their precisions.
    private static final String[] TYPES = { "string", "int", "long", "double", "decimal", "boolean", "datetime", "date", "time" };
    /**
     * Parallel to TYPES by index, so both arrays need the same length and order; sys_datatypes
     * pairs TYPES[i] with PRECISIONS[i].
     */
    private static final int[] PRECISIONS = { 2000, 10, 19, 15, 38, 1, 23, 10, 8 };

    /**
     * The rows of a system table; an error for a name that is none.
     */
    static Plan readTable(EngineConnection connection, String name) throws Exception {
        // The requested name is matched ignoring case, but rows receives spec[0], the canonical
        // spelling, so rows can compare with plain equals.
        String[] spec = null;
        for (String[] t : TABLES)
            if (t[0].equalsIgnoreCase(name))
                spec = t;
        if (spec == null)
            throw ErrorFactory.create(ErrorCategory.SQL, SqlMessages.format("The '{0}' system table does not support.", name));
        // The ordinal of each column is its position after the table name, starting at 1.
        ColumnInfo[] columns = new ColumnInfo[spec.length - 1];
        for (int i = 1; i < spec.length; i++) {
            String[] c = spec[i].split(":");
            columns[i - 1] = new ColumnInfo(i, "", "", spec[0], c[0], ScriptTable.typeOf(c.length > 1 ? c[1] : null), 0, 0, 0, 0,
                    false, true, false, true, true, false, false, "", null, null);
        }
        return new QueryAnalyzer(connection, null).analyze(columns, rows(connection, spec[0])).getPlan();
    }

    private static Vector rows(EngineConnection connection, String table) throws Exception {
        Vector rows = new Vector();
        String schema = OsUtils.defaultIfEmpty(connection.getProperty("Schema"), "EWS");
        if (table.equals("sys_catalogs") || table.equals("sys_schemas")) {
            for (CatalogEntry e : new CatalogSchemaList(new CatalogEntry[] { new CatalogEntry(CATALOG, schema) }).toArray())
                rows.add(table.equals("sys_catalogs") ? new Object[] { e.getCatalogName() } : new Object[] { e.getCatalogName(), e.getSchemaName() });
        } else if (table.equals("sys_datatypes")) {
            for (int i = 0; i < TYPES.length; i++)
                rows.add(new Object[] { typeName(ScriptTable.typeOf(TYPES[i])), ScriptTable.typeOf(TYPES[i]), PRECISIONS[i] });
        } else if (table.startsWith("sys_procedure")) {
            // Both sys_procedures and sys_procedureparameters arrive through this prefix test, and
            // each .rsb script counts as one procedure.
            for (String p : ScriptTable.names(".rsb")) {
                ScriptTable script = ScriptTable.load(p, ".rsb");
                OperationInfo info = script.getInfo();
                if (table.equals("sys_procedures")) {
                    rows.add(new Object[] { CATALOG, schema, p, description(info), "STOREDPROCEDURE" });
                    continue;
                }
                // ordinal runs on from the input parameters (Direction 1) into the script's
                // columns (Direction 4), so with two inputs the first column has Ordinal 3. A
                // parameter is nullable unless its required attribute is "true".
                int ordinal = 0;
                for (Object o : info == null ? new Vector() : info.getInputs()) {
                    OperationInfo.Field f = (OperationInfo.Field) o;
                    int type = ScriptTable.typeOf((String) f.attrs.get("xs:type"));
                    rows.add(new Object[] { CATALOG, schema, p, f.name, 1, type, typeName(type), 0, 0, 0,
                        !"true".equalsIgnoreCase((String) f.attrs.get("required")), OsUtils.defaultIfEmpty((String) f.attrs.get("desc"), ""), ++ordinal });
                }
                for (ColumnInfo c : script.getColumns())
                    rows.add(new Object[] { CATALOG, schema, p, c.getName(), 4, c.getSqlType(), c.getTypeName(), c.getPrecision(),
                        c.getSize(), c.getScale(), c.isNullable(), c.getDescription(), ++ordinal });
            }
        } else {
            // Custom tables join the script tables through their tablename attribute, and
            // ScriptTable.get is asked for both kinds.
            Vector<String> names = ScriptTable.names(connection);
            for (SourceRow custom : ColumnMapper.customTables(connection, false))
                names.add(custom.getAttribute("tablename"));
            for (String t : names) {
                ScriptTable script = ScriptTable.get(connection, t);
                if (table.equals("sys_tables")) {
                    Object[] row = tableRow(schema, t, script.getInfo());
                    // Description, the fifth column, takes the custom mapping's description when
                    // that is not empty.
                    row[4] = OsUtils.defaultIfEmpty(ColumnMapper.lookupTable(connection, t, false).getAttribute("description"), (String) row[4]);
                    rows.add(row);
                    continue;
                }
                // ordinal counts every column, key or not, so sys_indexes reports a key column's
                // position in the table; a key in the third column has OrdinalPosition 3.
                int ordinal = 0;
                for (ColumnInfo c : script.getColumns()) {
                    ordinal++;
                    // references is read as "Table.Column": it must have text before its first dot
                    // and is split at the last dot. "Orders.Id" refers to table Orders and column
                    // Id, while "a.b.c" refers to table "a.b" and column "c". Each key is named
                    // FK_ followed by the table and the column.
                    String references = c.getAttribute("references");
                    if (table.equals("sys_tablecolumns"))
                        rows.add(new Object[] { CATALOG, schema, t, c.getName(), c.getSqlType(), c.getTypeName(), c.getSize(), c.getPrecision(),
                            c.getScale(), c.isNullable(), c.getDescription(), ordinal, c.isAutoIncrement(), c.isGenerated(), c.isReadOnly(),
                            c.isKey(), !c.isVisible() });
                    else if (table.equals("sys_keycolumns") && c.isKey())
                        rows.add(new Object[] { CATALOG, schema, t, c.getName(), true, "PrimaryKey" });
                    else if (table.equals("sys_indexes") && c.isKey())
                        rows.add(new Object[] { CATALOG, schema, t, "PrimaryKey", c.getName(), true, true, ordinal, "A" });
                    else if (table.equals("sys_foreignkeys") && references != null && references.indexOf('.') > 0)
                        rows.add(new Object[] { CATALOG, schema, t, c.getName(), CATALOG, schema, references.substring(0, references.lastIndexOf('.')),
                            references.substring(references.lastIndexOf('.') + 1), "FK_" + t + "_" + c.getName() });
                }
            }
        }
        return rows;
    }

    // A row of sys_tables: ServiceSchema's row of the table where the schema has one, else the script's info.
    private static Object[] tableRow(String schema, String table, OperationInfo info) throws Exception {
        String[] row = null;
        for (String[] r : ServiceSchema.forService(schema).getRows())
            if (r[2].equalsIgnoreCase(table))
                row = r;
        // A table the schema does not list is reported as TABLE. The three flags are parsed with a
        // default of true for anything except a VIEW, so a view without flags comes out read-only.
        String type = row == null ? "TABLE" : row[0];
        Object[] result = { CATALOG, schema, table, type, OsUtils.defaultIfEmpty(attribute(row, info, "desc"), description(info)), null, null, null };
        String[] flags = { "other:isInsertable", "other:isUpdateable", "other:isDeletable" };
        for (int i = 0; i < flags.length; i++)
            result[5 + i] = StringUtil.parseBoolean(attribute(row, info, flags[i]), !type.equals("VIEW"));
        return result;
    }

    /**
     * The row is scanned as name/value pairs from index 1, ignoring case. The info's attribute is
     * the fallback when the row is null or lacks the name.
     */
    private static String attribute(String[] row, OperationInfo info, String name) {
        for (int i = 1; row != null && i + 1 < row.length; i += 2)
            if (row[i].equalsIgnoreCase(name))
                return row[i + 1];
        return info == null ? null : info.getAttribute(name);
    }

    private static String description(OperationInfo info) {
        // desc takes precedence over description; with neither, or with no info, the result is
        // empty.
        return info == null ? "" : OsUtils.defaultIfEmpty(info.getAttribute("desc"), OsUtils.defaultIfEmpty(info.getAttribute("description"), ""));
    }

    private static String typeName(int type) {
        // type must be a java.sql.Types code that JDBCType knows, because valueOf throws
        // IllegalArgumentException otherwise.
        return JDBCType.valueOf(type).getName();
    }
}
