/*
 * A JDBC Driver that registers itself with DriverManager when the class loads, accepts URLs that
 * start with jdbc:exchange: in any case, and opens an ExchangeConnection with the properties
 * parseURL derives. parseURL copies the caller's properties and then lays the URL's name=value;
 * pairs over them through put, which matches names without regard to case. getPropertyInfo reports
 * each entry of the property table with the value found by the same case-insensitive match.
 */
package cdata.jdbc.exchange;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for Microsoft Exchange. It takes URLs of the form
 * <code>jdbc:exchange:Server=...;User=...;Password=...;</code>: connection properties as <code>name=value;</code>
 * pairs, a value in single or double quotes when it holds a semicolon. The properties given to
 * {@link #connect(String, Properties)} are read first and the URL's override them.
 */
public class ExchangeDriver implements Driver {
  public static final String URL_PREFIX = "jdbc:exchange:";

  // The connection properties the driver reads, with whether each is required and what it sets.
  private static final String[][] PROPERTIES = {
    {"Server", "false", "The URL of the Exchange Web Services endpoint."},
    {"User", "true", "The user who signs in to Exchange."},
    {"Password", "true", "The user's password."},
    {"AuthScheme", "false", "How the driver signs in."},
    {"Platform", "false", "The version of Exchange the server runs."},
    {"Schema", "false", "The schema of tables: EWS or MSGraph."},
    {"ImpersonationUser", "false", "The user to act as."},
    {"ImpersonationType", "false", "How ImpersonationUser names the user."},
    {"UserId", "false", "The Microsoft Graph user whose data is read."},
    {"GroupId", "false", "The Microsoft Graph group whose data is read."},
    {"DefaultUser", "false", "The Microsoft Graph user of queries that name none."},
    {"DefaultGroups", "false", "The Microsoft Graph groups of queries that name none."},
    {"ShowCustomFoldersAsTables", "false", "Whether custom folders are listed as tables."},
    {"PageSize", "false", "The number of items a request pages through at a time."},
    {"BodyType", "false", "The body format of items: Best, HTML or Text."},
    {"IncludeContent", "false", "Whether SELECT also reads the items' bodies."},
    {"DirectoryRetrievalDepth", "false", "How deep folders are searched; -1 for all levels."},
    {"Logfile", "false", "The file the driver logs to."},
    {"Verbosity", "false", "How much the driver logs, 1 to 5."},
    {"EscapedSQL", "false", "Whether backslashes in SQL escape the next character."},
    {"SupportEnhancedSQL", "false", "Whether SQL the server cannot run is run by the driver."},
    {"Timeout", "false", "Seconds to wait for the server."},
  };

  static {
    try {
      // Registering in the static initializer makes loading the class enough for DriverManager to
      // find the driver; a failure stops the class from initializing.
      DriverManager.registerDriver(new ExchangeDriver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    return new ExchangeConnection(url, parseURL(url, info));
  }

  public boolean acceptsURL(String url) throws SQLException {
    // regionMatches with ignoreCase true lets JDBC:EXCHANGE: match as well.
    return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
  }

  /**
   * The connection properties of a URL over those of info.
   */
  static Properties parseURL(String url, Properties info) throws SQLException {
    Properties props = new Properties();
    if (info != null)
      for (Enumeration<?> names = info.propertyNames(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        // getProperty returns null for a value that is not a String, so the raw object is copied
        // in that case.
        props.put(name, info.getProperty(name) != null ? info.getProperty(name) : info.get(name));
      }
    // The URL must carry the prefix: only its length is skipped here, without comparing the text.
    String rest = url.substring(URL_PREFIX.length());
    int i = 0;
    while (i < rest.length()) {
      int eq = rest.indexOf('=', i);
      int semi = rest.indexOf(';', i);
      // A segment with no '=' before the next ';' is allowed only when blank, so ";;" and trailing
      // spaces are skipped while "Server;" throws with SQLState 08001.
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        String name = rest.substring(i, semi < 0 ? rest.length() : semi).trim();
        if (name.length() > 0)
          throw new SQLException("The connection property '" + name + "' has no value.", "08001");
        i = semi < 0 ? rest.length() : semi + 1;
        continue;
      }
      String name = rest.substring(i, eq).trim();
      int j = eq + 1;
      while (j < rest.length() && Character.isWhitespace(rest.charAt(j)))
        j++;
      StringBuilder value = new StringBuilder();
      // A value opening with a single or double quote runs to the matching quote, and a doubled
      // quote inside stands for one: Password='it''s;ok' gives it's;ok.
      if (j < rest.length() && (rest.charAt(j) == '"' || rest.charAt(j) == '\'')) {
        char quote = rest.charAt(j++);
        for (; ; j++) {
          if (j >= rest.length())
            throw new SQLException("The value of the connection property '" + name + "' has no closing quote.", "08001");
          if (rest.charAt(j) == quote) {
            if (j + 1 < rest.length() && rest.charAt(j + 1) == quote)
              j++;
            else
              break;
          }
          value.append(rest.charAt(j));
        }
        // Any text after the closing quote, up to the next ';', is dropped.
        semi = rest.indexOf(';', j);
        i = semi < 0 ? rest.length() : semi + 1;
        put(props, name, value.toString());
      } else {
        semi = rest.indexOf(';', j);
        i = semi < 0 ? rest.length() : semi + 1;
        // An unquoted value is the trimmed text up to the next ';' or the end, so "Server = host
        // ;" gives host.
        put(props, name, rest.substring(j, semi < 0 ? rest.length() : semi).trim());
      }
    }
    return props;
  }

  /**
   * Sets a property in place of any of the same name in another case.
   */
  static void put(Properties props, String name, String value) {
    // Removing inside the loop works because stringPropertyNames returns a set that is not backed
    // by the Properties.
    for (String key : props.stringPropertyNames())
      if (key.equalsIgnoreCase(name))
        props.remove(key);
    props.setProperty(name, value);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    // A URL this driver does not accept leaves the caller's properties as given, or an empty set
    // for null, instead of throwing.
    Properties props = acceptsURL(url) ? parseURL(url, info) : info == null ? new Properties() : info;
    DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTIES.length];
    for (int i = 0; i < PROPERTIES.length; i++) {
      String value = null;
      // Names match without case; if several differ only in case, the value of the last one the
      // loop sees is kept.
      for (String name : props.stringPropertyNames())
        if (name.equalsIgnoreCase(PROPERTIES[i][0]))
          value = props.getProperty(name);
      result[i] = new DriverPropertyInfo(PROPERTIES[i][0], value);
      // The required flag is kept as text in the table and parsed here; only User and Password are
      // true.
      result[i].required = Boolean.parseBoolean(PROPERTIES[i][1]);
      result[i].description = PROPERTIES[i][2];
    }
    return result;
  }

  public int getMajorVersion() {
    return ExchangeDatabaseMetaData.MAJOR_VERSION;
  }

  public int getMinorVersion() {
    return ExchangeDatabaseMetaData.MINOR_VERSION;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
