package core;

import BelriVel.Plan;

import java.sql.SQLException;

/**
 * The base of the driver's result set of a stored procedure call: a forward-only, read-only cursor over
 * the rows the procedure returns.
 */
public abstract class SPResultSetBase extends ResultSetBase {

  public SPResultSetBase(Plan plan, ConnectionHandle connection) throws SQLException {
    super(plan, connection);
  }
}
