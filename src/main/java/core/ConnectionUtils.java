package core;

import cdata.jdbc.exchange.ExchangeSQLException;

import java.sql.SQLException;

/**
 * Helpers of the driver's JDBC classes.
 */
public class ConnectionUtils {

  /**
   * The SQLException to hand to the application for an error of the engine: an SQLException as it is,
   * any other exception as the driver's exception over its error records; null for none.
   */
  public static SQLException toSQLException(Exception ex) {
    if (ex == null || ex instanceof SQLException)
      return (SQLException) ex;
    return new ExchangeSQLException(new DriverError(ex));
  }
}
