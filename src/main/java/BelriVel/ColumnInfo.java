/*
 * Describes one column: its place, name, type, size, flags and free-form attributes. The
 * constructor sets every field and no setter exists; withTable, renamed and withType build new
 * instances differing in one field and pass the same attributes table and property list, so copies
 * share them. The stored typeCode is raw, and getSqlType maps it through TypeCodeMapper;
 * getDataType, getTypeId and getTypeName derive from that. getAttribute lowercases its key, and
 * getSource, getReferencedTable and getProperty go through it.
 */
package BelriVel;

import java.sql.JDBCType;
import java.util.Hashtable;
import java.util.List;

/**
 * A column of a table or a result: where it belongs, its type and size, its flags and its attributes.
 */
public class ColumnInfo {
    /**
     * One-based position in its result; renamed replaces it, as in renamed(i + 1, name).
     */
    private int ordinal;
    private String catalog;
    private String schema;
    private String table;
    private String name;
    /**
     * The raw type code; use getSqlType for the standard JDBC type.
     */
    private int typeCode;
    private int flags;
    private int size;
    private int precision;
    private int scale;
    private boolean generated;
    private boolean searchable;
    /**
     * Stored inverted from isVisible: hidden columns are left out of SELECT *.
     */
    private boolean hidden;
    private boolean nullable;
    private boolean readOnly;
    private boolean key;
    private boolean autoIncrement;
    private String description;
    /**
     * Looked up by lowercased name, so entries must be stored with lowercase keys to be found.
     */
    private Hashtable attributes;
    private List extendedProperties;

    public ColumnInfo(int ordinal, String catalog, String schema, String table, String name, int typeCode, int flags,
            int size, int precision, int scale, boolean generated, boolean searchable, boolean hidden, boolean nullable,
            boolean readOnly, boolean key, boolean autoIncrement, String description, Hashtable attributes,
            List extendedProperties) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.typeCode = typeCode;
        this.flags = flags;
        this.size = size;
        this.precision = precision;
        this.scale = scale;
        this.generated = generated;
        this.searchable = searchable;
        this.hidden = hidden;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.description = description;
        // A null table becomes an empty one, so getAttribute never reads a null table.
        this.attributes = attributes == null ? new Hashtable() : attributes;
        // Kept as given, which may be null.
        this.extendedProperties = extendedProperties;
    }

    /**
     * This column as a column of the table of that alias.
     */
    public ColumnInfo withTable(String alias) {
        // Only the table changes, to the alias; the attributes table and property list are shared
        // with this column.
        return new ColumnInfo(ordinal, catalog, schema, alias, name, typeCode, flags, size, precision, scale, generated,
                searchable, hidden, nullable, readOnly, key, autoIncrement, description, attributes, extendedProperties);
    }

    /**
     * This column as the column of a result, at that position and under that name.
     */
    public ColumnInfo renamed(int position, String newName) {
        // Only position and name change; everything else, including the attributes table, is
        // shared.
        return new ColumnInfo(position, catalog, schema, table, newName, typeCode, flags, size, precision, scale, generated,
                searchable, hidden, nullable, readOnly, key, autoIncrement, description, attributes, extendedProperties);
    }

    /**
     * This column with another JDBC type.
     */
    public ColumnInfo withType(int type) {
        return new ColumnInfo(ordinal, catalog, schema, table, name, type, flags, size, precision, scale, generated,
                searchable, hidden, nullable, readOnly, key, autoIncrement, description, attributes, extendedProperties);
    }

    public String getName() {
        return this.name;
    }

    public String getColumnName() {
        return this.name;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTable() {
        return this.table;
    }

    public int getTypeCode() {
        return this.typeCode;
    }

    public int getSqlType() {
        // The raw code is mapped to a standard JDBC type before use.
        return TypeCodeMapper.toStandardType(this.typeCode);
    }

    public int getDataType() {
        return getSqlType();
    }

    public String getTypeName() {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code outside its enum, and
            // such a column reports "VARCHAR".
            return JDBCType.valueOf(getSqlType()).getName();
        } catch (IllegalArgumentException ex) {
            return "VARCHAR";
        }
    }

    public int getSize() {
        return this.size;
    }

    public int getPrecision() {
        return this.precision;
    }

    public int getScale() {
        return this.scale;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isKey() {
        return this.key;
    }

    public boolean isAutoIncrement() {
        return this.autoIncrement;
    }

    /**
     * True for a column that SELECT * lists: one that is not hidden.
     */
    public boolean isVisible() {
        return !hidden;
    }

    public String getDescription() {
        return this.description;
    }

    public String getAttribute(String name) {
        // getAttribute("References") finds the entry stored under "references".
        return (String) this.attributes.get(name.toLowerCase());
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean isGenerated() {
        return this.generated;
    }

    public boolean isSearchable() {
        return this.searchable;
    }

    public Hashtable getAttributes() {
        return this.attributes;
    }

    public List getExtendedProperties() {
        return this.extendedProperties;
    }

    public String getDataSourceName() {
        return getName();
    }

    /** Where a column not read from the service gets its value (other:internalcolumnname), such as CData.UserId. */
    public String getSource() {
        // Read from the other:internalcolumnname attribute; null when it is not set.
        return getAttribute("other:internalcolumnname");
    }

    /** The table the column refers to, of its References (Table.Column); null for none. */
    public String getReferencedTable() {
        return getAttribute("references");
    }

    public String getProperty(String name) {
        return getAttribute(name);
    }

    public boolean isSingleRowFetchable() {
        // Only key columns count as fetchable one row at a time.
        return isKey();
    }

    public int getTypeId() {
        return getSqlType();
    }
}
