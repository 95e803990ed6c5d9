/*
 * Runs a stored procedure call through the prepared-statement code and serves JDBC output
 * parameters from its result. Named setters queue NamedParam entries prefixed with '@', which
 * execute sends after the positional parameters. received drains a plan into memory, keeps its
 * first row and returns a new plan over all the rows. Each output getter goes through out(), which
 * turns that first row into a one-row ResultSet once per execution and delegates to it, so outputs
 * are read by column position or name.
 */
package core;

import BelriVel.ColumnInfo;
import BelriVel.NamedParam;
import BelriVel.Plan;
import BelriVel.QueryAnalyzer;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The driver's CallableStatement of {call Proc(?, ...)}: the ? marks are the procedure's inputs in order, a parameter
 * set by name is the input of that name, and the output parameters are the columns of the first row the procedure
 * returns, by name or by position; all its rows are the statement's result set.
 */
public class CallableStatementBase extends PreparedStatementBase implements CallableStatement {
  /**
   * Parameters set by name, kept apart from the positional list so clearParameters can empty both
   * and execute can send them after it.
   */
  private final List<NamedParam> named = new ArrayList<NamedParam>();
  /**
   * The column layout of the last plan received, reused when out() builds the output row.
   */
  private ColumnInfo[] columns;
  /**
   * At most one row: the first of the last plan received, empty when that plan had no rows, null
   * before any.
   */
  private Vector firstRow;
  /**
   * The cached output ResultSet; execute resets it so the next getter rebuilds it from the newest
   * first row.
   */
  private ResultSet out;

  public CallableStatementBase(String sql, ConnectionHandle connection, int type, int concurrency, int holdability)
      throws SQLException {
    super(sql, connection, type, concurrency, holdability, NO_GENERATED_KEYS);
  }

  private void set(String name, Object value, int dataType) throws SQLException {
    checkOpen();
    // The '@' is added here, so callers pass the bare name: setInt("Id", 5) queues @Id = 5 tagged
    // INTEGER. Each call appends, so setting a name twice sends both entries.
    NamedParam param = new NamedParam("@" + name, value);
    param.setDataType(dataType);
    named.add(param);
  }

  public boolean execute() throws SQLException {
    // A new list takes the positional parameters first, then the named ones in the order set,
    // leaving the inherited list unchanged.
    List<NamedParam> all = new ArrayList<NamedParam>(parameters);
    all.addAll(named);
    out = null;
    return executeCommand(sql, all);
  }

  public void clearParameters() throws SQLException {
    super.clearParameters();
    // Named values are dropped too; since set only appends, they would otherwise pile up across
    // executions.
    named.clear();
  }

  protected Plan received(Plan plan) throws Exception {
    // All rows are read into memory before anything is returned, because the plan is closed right
    // after.
    columns = plan.getColumns();
    Vector rows = new Vector();
    while (plan.next()) {
      // Values are copied into a new array per row, by column position.
      Object[] row = new Object[columns.length];
      for (int i = 0; i < row.length; i++)
        row[i] = plan.getValue(i);
      rows.add(row);
    }
    plan.close();
    // subList(0, min(1, size)) keeps the first row, or nothing for an empty result: 3 rows give 1,
    // 0 rows give 0; copying into a new Vector detaches it from rows.
    firstRow = new Vector(rows.subList(0, Math.min(1, rows.size())));
    // A new plan over the same columns and all the copied rows takes the place of the drained one.
    return new QueryAnalyzer(connection.getSession(), null).analyze(columns, rows).getPlan();
  }

  // The first row of the result, on which the output parameters are read.
  private ResultSet out() throws SQLException {
    checkOpen();
    if (out == null) {
      // Both no execution yet and a procedure that returned no rows end here.
      if (firstRow == null || firstRow.isEmpty())
        throw new SQLException("The procedure returned no output values.");
      // Built once per execution and cached; firstRow holds one row, so the single next() places
      // the cursor on it.
      out = connection.createResultSet(new QueryAnalyzer(connection.getSession(), null).analyze(columns, firstRow).getPlan());
      out.next();
    }
    return out;
  }

  /**
   * Records nothing: the registered type has no effect, since outputs are read from the first
   * result row by position.
   */
  public void registerOutParameter(int index, int sqlType) throws SQLException {
    checkOpen();
  }

  public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
    checkOpen();
  }

  public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException {
    checkOpen();
  }

  /**
   * Named registrations are not recorded either; getters by name look the name up among the result
   * columns.
   */
  public void registerOutParameter(String name, int sqlType) throws SQLException {
    checkOpen();
  }

  public void registerOutParameter(String name, int sqlType, int scale) throws SQLException {
    checkOpen();
  }

  public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException {
    checkOpen();
  }

  /**
   * Answers for the last getter called on the shared output row.
   */
  public boolean wasNull() throws SQLException {
    return out().wasNull();
  }

  /**
   * Positions count from 1 across the procedure's result columns, not across the ? marks: index 1
   * reads the first column.
   */
  public String getString(int index) throws SQLException {
    return out().getString(index);
  }

  public boolean getBoolean(int index) throws SQLException {
    return out().getBoolean(index);
  }

  /**
   * Conversions are those of the output ResultSet's own getters; the value is not checked against
   * any registered type.
   */
  public byte getByte(int index) throws SQLException {
    return out().getByte(index);
  }

  public short getShort(int index) throws SQLException {
    return out().getShort(index);
  }

  public int getInt(int index) throws SQLException {
    return out().getInt(index);
  }

  public long getLong(int index) throws SQLException {
    return out().getLong(index);
  }

  public float getFloat(int index) throws SQLException {
    return out().getFloat(index);
  }

  public double getDouble(int index) throws SQLException {
    return out().getDouble(index);
  }

  public byte[] getBytes(int index) throws SQLException {
    return out().getBytes(index);
  }

  public Date getDate(int index) throws SQLException {
    return out().getDate(index);
  }

  public Time getTime(int index) throws SQLException {
    return out().getTime(index);
  }

  public Timestamp getTimestamp(int index) throws SQLException {
    return out().getTimestamp(index);
  }

  public Object getObject(int index) throws SQLException {
    return out().getObject(index);
  }

  public BigDecimal getBigDecimal(int index) throws SQLException {
    return out().getBigDecimal(index);
  }

  public Ref getRef(int index) throws SQLException {
    return out().getRef(index);
  }

  public Blob getBlob(int index) throws SQLException {
    return out().getBlob(index);
  }

  public Clob getClob(int index) throws SQLException {
    return out().getClob(index);
  }

  public Array getArray(int index) throws SQLException {
    return out().getArray(index);
  }

  public URL getURL(int index) throws SQLException {
    return out().getURL(index);
  }

  public RowId getRowId(int index) throws SQLException {
    return out().getRowId(index);
  }

  public NClob getNClob(int index) throws SQLException {
    return out().getNClob(index);
  }

  public SQLXML getSQLXML(int index) throws SQLException {
    return out().getSQLXML(index);
  }

  public String getNString(int index) throws SQLException {
    return out().getNString(index);
  }

  public Reader getNCharacterStream(int index) throws SQLException {
    return out().getNCharacterStream(index);
  }

  public Reader getCharacterStream(int index) throws SQLException {
    return out().getCharacterStream(index);
  }

  /**
   * The type map is passed on unchanged to the output row.
   */
  public Object getObject(int index, Map<String, Class<?>> map) throws SQLException {
    return out().getObject(index, map);
  }

  /**
   * Unlike the named setters, these getters pass the Calendar on to the output row.
   */
  public Date getDate(int index, Calendar cal) throws SQLException {
    return out().getDate(index, cal);
  }

  public Time getTime(int index, Calendar cal) throws SQLException {
    return out().getTime(index, cal);
  }

  public Timestamp getTimestamp(int index, Calendar cal) throws SQLException {
    return out().getTimestamp(index, cal);
  }

  public <T> T getObject(int index, Class<T> type) throws SQLException {
    return out().getObject(index, type);
  }

  /**
   * The name is looked up as a column of the output row, without the '@' that named inputs get.
   */
  public String getString(String name) throws SQLException {
    return out().getString(name);
  }

  public boolean getBoolean(String name) throws SQLException {
    return out().getBoolean(name);
  }

  public byte getByte(String name) throws SQLException {
    return out().getByte(name);
  }

  public short getShort(String name) throws SQLException {
    return out().getShort(name);
  }

  public int getInt(String name) throws SQLException {
    return out().getInt(name);
  }

  public long getLong(String name) throws SQLException {
    return out().getLong(name);
  }

  public float getFloat(String name) throws SQLException {
    return out().getFloat(name);
  }

  public double getDouble(String name) throws SQLException {
    return out().getDouble(name);
  }

  public byte[] getBytes(String name) throws SQLException {
    return out().getBytes(name);
  }

  public Date getDate(String name) throws SQLException {
    return out().getDate(name);
  }

  public Time getTime(String name) throws SQLException {
    return out().getTime(name);
  }

  public Timestamp getTimestamp(String name) throws SQLException {
    return out().getTimestamp(name);
  }

  public Object getObject(String name) throws SQLException {
    return out().getObject(name);
  }

  public BigDecimal getBigDecimal(String name) throws SQLException {
    return out().getBigDecimal(name);
  }

  public Ref getRef(String name) throws SQLException {
    return out().getRef(name);
  }

  public Blob getBlob(String name) throws SQLException {
    return out().getBlob(name);
  }

  public Clob getClob(String name) throws SQLException {
    return out().getClob(name);
  }

  public Array getArray(String name) throws SQLException {
    return out().getArray(name);
  }

  public URL getURL(String name) throws SQLException {
    return out().getURL(name);
  }

  public RowId getRowId(String name) throws SQLException {
    return out().getRowId(name);
  }

  public NClob getNClob(String name) throws SQLException {
    return out().getNClob(name);
  }

  public SQLXML getSQLXML(String name) throws SQLException {
    return out().getSQLXML(name);
  }

  public String getNString(String name) throws SQLException {
    return out().getNString(name);
  }

  public Reader getNCharacterStream(String name) throws SQLException {
    return out().getNCharacterStream(name);
  }

  public Reader getCharacterStream(String name) throws SQLException {
    return out().getCharacterStream(name);
  }

  public Object getObject(String name, Map<String, Class<?>> map) throws SQLException {
    return out().getObject(name, map);
  }

  public Date getDate(String name, Calendar cal) throws SQLException {
    return out().getDate(name, cal);
  }

  public Time getTime(String name, Calendar cal) throws SQLException {
    return out().getTime(name, cal);
  }

  public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {
    return out().getTimestamp(name, cal);
  }

  public <T> T getObject(String name, Class<T> type) throws SQLException {
    return out().getObject(name, type);
  }

  @Deprecated
  public BigDecimal getBigDecimal(int index, int scale) throws SQLException {
    return out().getBigDecimal(index, scale);
  }

  public void setNull(String name, int sqlType) throws SQLException {
    set(name, null, sqlType);
  }

  /**
   * typeName is dropped; only the JDBC type goes with the null.
   */
  public void setNull(String name, int sqlType, String typeName) throws SQLException {
    set(name, null, sqlType);
  }

  public void setBoolean(String name, boolean x) throws SQLException {
    set(name, Boolean.valueOf(x), Types.BOOLEAN);
  }

  public void setByte(String name, byte x) throws SQLException {
    set(name, Byte.valueOf(x), Types.TINYINT);
  }

  public void setShort(String name, short x) throws SQLException {
    set(name, Short.valueOf(x), Types.SMALLINT);
  }

  public void setInt(String name, int x) throws SQLException {
    set(name, Integer.valueOf(x), Types.INTEGER);
  }

  public void setLong(String name, long x) throws SQLException {
    set(name, Long.valueOf(x), Types.BIGINT);
  }

  /**
   * A float is tagged REAL, not FLOAT.
   */
  public void setFloat(String name, float x) throws SQLException {
    set(name, Float.valueOf(x), Types.REAL);
  }

  public void setDouble(String name, double x) throws SQLException {
    set(name, Double.valueOf(x), Types.DOUBLE);
  }

  public void setBigDecimal(String name, BigDecimal x) throws SQLException {
    set(name, x, Types.DECIMAL);
  }

  public void setString(String name, String x) throws SQLException {
    set(name, x, Types.VARCHAR);
  }

  /**
   * Only this setter tags NVARCHAR; the national character streams and NClob below are sent as
   * VARCHAR.
   */
  public void setNString(String name, String x) throws SQLException {
    set(name, x, Types.NVARCHAR);
  }

  public void setBytes(String name, byte[] x) throws SQLException {
    set(name, x, Types.VARBINARY);
  }

  public void setDate(String name, Date x) throws SQLException {
    set(name, x, Types.DATE);
  }

  /**
   * The Calendar is not used; the Date is sent as given, and the Time and Timestamp versions below
   * do the same.
   */
  public void setDate(String name, Date x, Calendar cal) throws SQLException {
    set(name, x, Types.DATE);
  }

  public void setTime(String name, Time x) throws SQLException {
    set(name, x, Types.TIME);
  }

  public void setTime(String name, Time x, Calendar cal) throws SQLException {
    set(name, x, Types.TIME);
  }

  public void setTimestamp(String name, Timestamp x) throws SQLException {
    set(name, x, Types.TIMESTAMP);
  }

  public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException {
    set(name, x, Types.TIMESTAMP);
  }

  /**
   * The JDBC type comes from typeOf applied to the value.
   */
  public void setObject(String name, Object x) throws SQLException {
    set(name, x, typeOf(x));
  }

  public void setObject(String name, Object x, int targetSqlType) throws SQLException {
    set(name, x, targetSqlType);
  }

  /**
   * scale is dropped; only the value and the target type are kept.
   */
  public void setObject(String name, Object x, int targetSqlType, int scale) throws SQLException {
    set(name, x, targetSqlType);
  }

  /**
   * A URL is sent as its text, tagged VARCHAR.
   */
  public void setURL(String name, URL x) throws SQLException {
    set(name, x == null ? null : x.toString(), Types.VARCHAR);
  }

  /**
   * The stream is read with the given length and decoded as US-ASCII, which turns any byte above
   * 127 into the replacement character.
   */
  public void setAsciiStream(String name, InputStream x, int length) throws SQLException {
    set(name, x == null ? null : new String(read(x, length), StandardCharsets.US_ASCII), Types.VARCHAR);
  }

  public void setAsciiStream(String name, InputStream x, long length) throws SQLException {
    set(name, x == null ? null : new String(read(x, length), StandardCharsets.US_ASCII), Types.VARCHAR);
  }

  /**
   * With no length given, -1L is passed to read.
   */
  public void setAsciiStream(String name, InputStream x) throws SQLException {
    set(name, x == null ? null : new String(read(x, -1L), StandardCharsets.US_ASCII), Types.VARCHAR);
  }

  /**
   * The bytes are read into an array and sent as VARBINARY; a null stream sends null.
   */
  public void setBinaryStream(String name, InputStream x, int length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARBINARY);
  }

  public void setBinaryStream(String name, InputStream x, long length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARBINARY);
  }

  public void setBinaryStream(String name, InputStream x) throws SQLException {
    set(name, x == null ? null : read(x, -1L), Types.VARBINARY);
  }

  public void setBlob(String name, InputStream x, long length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARBINARY);
  }

  public void setBlob(String name, InputStream x) throws SQLException {
    set(name, x == null ? null : read(x, -1L), Types.VARBINARY);
  }

  /**
   * JDBC Blob positions start at 1, so getBytes(1, length) copies the whole content.
   */
  public void setBlob(String name, Blob x) throws SQLException {
    set(name, x == null ? null : x.getBytes(1, (int) x.length()), Types.VARBINARY);
  }

  public void setCharacterStream(String name, Reader x, int length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARCHAR);
  }

  public void setCharacterStream(String name, Reader x, long length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARCHAR);
  }

  public void setCharacterStream(String name, Reader x) throws SQLException {
    set(name, x == null ? null : read(x, -1L), Types.VARCHAR);
  }

  public void setNCharacterStream(String name, Reader x, long length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARCHAR);
  }

  public void setNCharacterStream(String name, Reader x) throws SQLException {
    set(name, x == null ? null : read(x, -1L), Types.VARCHAR);
  }

  public void setClob(String name, Reader x, long length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARCHAR);
  }

  public void setClob(String name, Reader x) throws SQLException {
    set(name, x == null ? null : read(x, -1L), Types.VARCHAR);
  }

  /**
   * Clob positions also start at 1, so getSubString(1, length) reads the whole text.
   */
  public void setClob(String name, Clob x) throws SQLException {
    set(name, x == null ? null : x.getSubString(1, (int) x.length()), Types.VARCHAR);
  }

  public void setNClob(String name, Reader x, long length) throws SQLException {
    set(name, x == null ? null : read(x, length), Types.VARCHAR);
  }

  public void setNClob(String name, Reader x) throws SQLException {
    set(name, x == null ? null : read(x, -1L), Types.VARCHAR);
  }

  public void setNClob(String name, NClob x) throws SQLException {
    set(name, x == null ? null : x.getSubString(1, (int) x.length()), Types.VARCHAR);
  }

  /**
   * An SQLXML value is sent as its string form, tagged VARCHAR.
   */
  public void setSQLXML(String name, SQLXML x) throws SQLException {
    set(name, x == null ? null : x.getString(), Types.VARCHAR);
  }

  public void setRowId(String name, RowId x) throws SQLException {
    // The only named setter that rejects its input, with SQLFeatureNotSupportedException.
    throw new SQLFeatureNotSupportedException("setRowId");
  }
}
