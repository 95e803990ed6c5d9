/*
 * Dialect for Avro sources that marks its sessions as file-based.
 */
package BelriVel;

public class AvroDialect extends BaseDialect {

  public AvroDialect(ConnectionProperties config) {
    super(config);
  }

  /**
   * False for null or empty input; otherwise true for an "avro" prefix or the exact driver class
   * name, with case ignored.
   */
  public static boolean isAvroDriver(String jdbcUrl) {
    if (OsUtils.isNullOrEmpty(jdbcUrl)) {
      return false;
    }
    return OsUtils.startsWithIgnoreCase(jdbcUrl, "avro") || OsUtils.equalsIgnoreCase(jdbcUrl, "cdata.jdbc.avro.AvroDriver");
  }

  @Override
  public SessionOptions getSettings() {
    SessionOptions settings = super.getSettings();
    settings.fileBased = true;
    return settings;
  }

}
