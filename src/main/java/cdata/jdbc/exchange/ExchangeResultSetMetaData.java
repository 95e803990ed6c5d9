package cdata.jdbc.exchange;

import core.ResultSetMetaDataBase;
import BelriVel.ColumnInfo;
import BelriVel.RecordSource;
import core.ConnectionHandle;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ExchangeResultSetMetaData extends ResultSetMetaDataBase implements ResultSetMetaData {

  /**
   *
   * @param connection connection
   * @param columninfos the array of ColumnInfo objects
   * @param recordsource the current record source
   * @throws SQLException if one occurs
   */
  ExchangeResultSetMetaData(ConnectionHandle connection, ColumnInfo[] columninfos,
                            RecordSource recordsource) throws SQLException {
    // The package-private constructor hands the column array and record source straight to the
    // base class, which answers every query.
    super(connection, columninfos, recordsource);


    }
}
