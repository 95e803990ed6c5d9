/*
 * Describes the columns of a result for JDBC callers from an array of ColumnInfo, one entry per
 * column, reached by the usual 1-based column index. Every per-column getter first passes the
 * index through column(), so a bad index fails the same way everywhere. The package-level static
 * helpers classify java.sql.Types codes as character or numeric and map them to Java class names.
 * Display size and precision fall back to type-based defaults when the ColumnInfo leaves them at
 * zero.
 */
package core;

import BelriVel.ColumnInfo;
import BelriVel.RecordSource;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The base of the driver's ResultSetMetaData: the columns of a result, described from their ColumnInfo.
 */
public abstract class ResultSetMetaDataBase implements ResultSetMetaData {
  private final ConnectionHandle connection;
  /**
   * Never null: the constructor turns a null array into an empty one, so getColumnCount gives 0
   * and every per-column call throws.
   */
  private final ColumnInfo[] columns;
  private final RecordSource source;

  public ResultSetMetaDataBase(ConnectionHandle connection, ColumnInfo[] columns, RecordSource source) throws SQLException {
    this.connection = connection;
    this.columns = columns == null ? new ColumnInfo[0] : columns;
    this.source = source;
  }

  /**
   * Maps the 1-based JDBC index to the array slot; 0, negatives and count + 1 throw SQLException
   * with SQLState 07009, the invalid descriptor index state.
   */
  private ColumnInfo column(int column) throws SQLException {
    if (column < 1 || column > columns.length)
      throw new SQLException("Column index out of range: " + column, "07009");
    return columns[column - 1];
  }

  /**
   * Table, schema and catalog names go through this, so callers get "" rather than null when
   * ColumnInfo has none, as JDBC expects for not applicable.
   */
  private static String orEmpty(String s) {
    return s == null ? "" : s;
  }

  // ---- SQL type helpers, shared with ParameterMetaDataBase ----

  static boolean isCharacterType(int sqlType) {
    // CLOB and NCLOB count as character here, so they report java.lang.String as their class and
    // are case sensitive.
    switch (sqlType) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        return true;
      default:
        return false;
    }
  }

  /**
   * BIT and BOOLEAN are not numeric here, so isSigned reports them as unsigned and
   * defaultDisplaySize never uses their precision.
   */
  static boolean isNumericType(int sqlType) {
    switch (sqlType) {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
        return true;
      default:
        return false;
    }
  }

  /** The name of the Java class whose values a column or parameter of the given java.sql.Types code holds. */
  static String javaClassName(int sqlType) {
    // Character types are tested first, so CLOB and NCLOB resolve to String before the switch is
    // reached.
    if (isCharacterType(sqlType))
      return "java.lang.String";
    switch (sqlType) {
      case Types.INTEGER:
        return "java.lang.Integer";
      case Types.BIGINT:
        return "java.lang.Long";
      case Types.SMALLINT:
        return "java.lang.Short";
      case Types.TINYINT:
        return "java.lang.Byte";
      case Types.DOUBLE:
      case Types.FLOAT:
        return "java.lang.Double";
      case Types.REAL:
        return "java.lang.Float";
      case Types.DECIMAL:
      case Types.NUMERIC:
        return "java.math.BigDecimal";
      case Types.BIT:
      case Types.BOOLEAN:
        return "java.lang.Boolean";
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return "java.sql.Timestamp";
      case Types.DATE:
        return "java.sql.Date";
      case Types.TIME:
      case Types.TIME_WITH_TIMEZONE:
        return "java.sql.Time";
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        // The JVM name of byte[], as Class.getName gives it.
        return "[B";
      default:
        return "java.lang.Object";
    }
  }

  /** The display size of a column whose size is not known. */
  private static int defaultDisplaySize(int sqlType, int precision) {
    // A numeric type with a known precision uses it as is: DECIMAL of precision 12 gives 12, while
    // precision 0 falls through to the switch and gives 40.
    if (isNumericType(sqlType) && precision > 0)
      return precision;
    switch (sqlType) {
      case Types.BIT:
      case Types.BOOLEAN:
        return 5;
      case Types.TINYINT:
        return 4;
      case Types.SMALLINT:
        return 6;
      case Types.INTEGER:
        return 11;
      case Types.BIGINT:
        return 20;
      case Types.REAL:
        return 14;
      case Types.FLOAT:
      case Types.DOUBLE:
        return 24;
      case Types.DECIMAL:
      case Types.NUMERIC:
        return 40;
      case Types.DATE:
        return 10;
      case Types.TIME:
        return 8;
      case Types.TIME_WITH_TIMEZONE:
        return 14;
      case Types.TIMESTAMP:
        return 19;
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return 25;
      default:
        // Character and any other unlisted type with no known size get this width.
        return 2000;
    }
  }

  // ---- ResultSetMetaData ----

  public int getColumnCount() throws SQLException {
    return columns.length;
  }

  public String getColumnName(int column) throws SQLException {
    return column(column).getName();
  }

  /**
   * The label is the column name; no separate alias is kept.
   */
  public String getColumnLabel(int column) throws SQLException {
    return column(column).getName();
  }

  public int getColumnType(int column) throws SQLException {
    return column(column).getSqlType();
  }

  public String getColumnTypeName(int column) throws SQLException {
    return column(column).getTypeName();
  }

  public String getColumnClassName(int column) throws SQLException {
    return javaClassName(column(column).getSqlType());
  }

  public int getPrecision(int column) throws SQLException {
    ColumnInfo c = column(column);
    // A zero precision falls back to the size: a VARCHAR with precision 0 and size 50 reports 50.
    return c.getPrecision() != 0 ? c.getPrecision() : c.getSize();
  }

  public int getScale(int column) throws SQLException {
    return column(column).getScale();
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    ColumnInfo c = column(column);
    // A known size wins; otherwise the type decides. An INTEGER with size 0 and precision 10 gives
    // 10 from the numeric rule, not 11 from the switch.
    return c.getSize() > 0 ? c.getSize() : defaultDisplaySize(c.getSqlType(), c.getPrecision());
  }

  public int isNullable(int column) throws SQLException {
    // Only two outcomes; columnNullableUnknown is never returned.
    return column(column).isNullable() ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
  }

  public String getTableName(int column) throws SQLException {
    return orEmpty(column(column).getTable());
  }

  public String getSchemaName(int column) throws SQLException {
    return orEmpty(column(column).getSchema());
  }

  public String getCatalogName(int column) throws SQLException {
    return orEmpty(column(column).getCatalog());
  }

  public boolean isReadOnly(int column) throws SQLException {
    return column(column).isReadOnly();
  }

  public boolean isWritable(int column) throws SQLException {
    // This and isDefinitelyWritable both invert isReadOnly, so the three always agree.
    return !column(column).isReadOnly();
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return !column(column).isReadOnly();
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    return column(column).isAutoIncrement();
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return isCharacterType(column(column).getSqlType());
  }

  public boolean isSearchable(int column) throws SQLException {
    // Called only for its range check; every valid column reports searchable.
    column(column);
    return true;
  }

  public boolean isCurrency(int column) throws SQLException {
    column(column);
    return false;
  }

  public boolean isSigned(int column) throws SQLException {
    return isNumericType(column(column).getSqlType());
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only this object itself can satisfy the interface; no inner object is consulted.
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
