/*
 * Database dialect that recognises Parquet drivers and turns on extended mode in the session
 * options built by the base dialect.
 */
package BelriVel;

public class ParquetDialect extends BaseDialect {

  public ParquetDialect(ConnectionProperties config) {
    super(config);
  }

  /**
   * A null or empty name gives false; otherwise any case-insensitive occurrence of "parquet"
   * matches.
   */
  public static boolean isParquetDriver(String driver) {
    return !StringUtil.isEmpty(driver) &&
            (StringUtil.containsIgnoreCase(driver, "parquet") ||
            StringUtil.containsIgnoreCase(driver, "cdata.jdbc.parquet.ParquetDriver"));
  }

  @Override
  public SessionOptions getSessionOptions() {
    SessionOptions options = super.getSessionOptions();
    options.extendedMode = true;
    return options;
  }

}
