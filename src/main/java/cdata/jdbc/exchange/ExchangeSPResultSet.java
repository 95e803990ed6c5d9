/*
 * Wraps a Plan and connection handle as a JDBC ResultSet whose behaviour comes entirely from
 * SPResultSetBase.
 */
package cdata.jdbc.exchange;

import core.SPResultSetBase;
import BelriVel.Plan;
import core.ConnectionHandle;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ExchangeSPResultSet extends SPResultSetBase implements ResultSet {

  ExchangeSPResultSet(Plan plan, ConnectionHandle connection) throws SQLException {
    super(plan, connection);
  }
}
