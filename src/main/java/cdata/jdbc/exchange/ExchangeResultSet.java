/*
 * Wraps a Plan and connection handle as a JDBC ResultSet, with all row handling inherited from
 * ResultSetBase.
 */
package cdata.jdbc.exchange;

import core.ResultSetBase;
import BelriVel.Plan;
import core.ConnectionHandle;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ExchangeResultSet extends ResultSetBase implements ResultSet {

  ExchangeResultSet(Plan plan, ConnectionHandle connection) throws SQLException {
    super(plan, connection);
  }
}
