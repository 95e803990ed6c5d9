/*
 * A ConnectionPoolDataSource that keeps a URL and a property set and, on each request, parses the
 * URL over those properties and wraps a new ExchangeConnection in an ExchangePooledConnection. The
 * log writer and the login timeout are only stored and returned here. The user and password of the
 * two-argument request apply to that connection alone.
 */
package cdata.jdbc.exchange;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Hands out pooled connections to Microsoft Exchange for a connection pool: each is a physical
 * connection made from this data source's URL and properties.
 */
public class ExchangeConnectionPoolDataSource implements ConnectionPoolDataSource {
  /**
   * Starts as the bare prefix, so with no URL set, only the properties given through setProperty
   * reach the connection.
   */
  private String url = ExchangeDriver.URL_PREFIX;
  private Properties properties = new Properties();
  private PrintWriter logWriter;
  private int loginTimeout;

  public ExchangeConnectionPoolDataSource() {
  }

  public ExchangeConnectionPoolDataSource(String url) {
    this.url = url;
  }

  public String getURL() {
    return url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public void setProperty(String name, String value) {
    // Replaces any property of the same name in another case, so setting "user" and then "User"
    // leaves one entry.
    ExchangeDriver.put(properties, name, value);
  }

  public PooledConnection getPooledConnection() throws SQLException {
    return new ExchangePooledConnection(new ExchangeConnection(url, ExchangeDriver.parseURL(url, properties)));
  }

  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    // parseURL builds a new Properties, so the user and password put next override any in the URL
    // or the stored properties without changing the stored ones.
    Properties props = ExchangeDriver.parseURL(url, properties);
    ExchangeDriver.put(props, "User", user);
    ExchangeDriver.put(props, "Password", password);
    return new ExchangePooledConnection(new ExchangeConnection(url, props));
  }

  public PrintWriter getLogWriter() throws SQLException {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    logWriter = out;
  }

  public void setLoginTimeout(int seconds) throws SQLException {
    loginTimeout = seconds;
  }

  public int getLoginTimeout() throws SQLException {
    return loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
