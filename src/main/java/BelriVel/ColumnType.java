package BelriVel;

import java.sql.Types;

/**
 * The type of a column: its name and JDBC type code.
 */
public class ColumnType {
    public static final ColumnType DEFAULT = new ColumnType("VARCHAR", Types.VARCHAR);

    private final String name;
    private final int sqlType;

    public ColumnType(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }
}
