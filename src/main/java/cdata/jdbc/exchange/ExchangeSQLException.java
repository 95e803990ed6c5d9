/*
 * An SQLException with SQLState HY000 that wraps a DriverError and answers questions about its
 * error records, each a map from field names to text. Lookups by Source or Code compare values
 * without case and stop at the first matching record. visit feeds the message and each field of
 * each record to a visitor, with the record's position.
 */
package cdata.jdbc.exchange;

import core.DriverError;

import java.sql.SQLException;
import java.util.Map;

/**
 * The SQLException of the driver: it carries the engine's error records.
 */
public class ExchangeSQLException extends SQLException implements IDriverSQLException {
  private final DriverError error;

  public ExchangeSQLException(DriverError error) {
    // The message and the cause come from the DriverError, so a null error fails here.
    super(error.getMessage(), "HY000", error.getException());
    this.error = error;
  }

  public boolean containsErrorSource(String errorSource) {
    return findRecord("Source", errorSource) != null;
  }

  // The numeric code of the first record raised by the source, -1 when it has none, MIN_VALUE when no record is.
  public int getErrorCodeFromSource(String errorSource) {
    Map<String, String> record = findRecord("Source", errorSource);
    if (record == null)
      return Integer.MIN_VALUE;
    try {
      // A Code that is not a whole number, such as text, also reaches the catch and yields -1.
      return Integer.parseInt(record.get("Code"));
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  public boolean containsErrorCode(int errorCode) {
    // The number is compared as its decimal text, so a Code stored as "042" is not found for 42.
    return findRecord("Code", String.valueOf(errorCode)) != null;
  }

  public String findErrorProperty(String property) {
    // Returns the first field, in record order, whose name matches without case; later records are
    // searched only when earlier ones lack it.
    for (Map<String, String> record : error.getRecords())
      for (Map.Entry<String, String> field : record.entrySet())
        if (field.getKey().equalsIgnoreCase(property))
          return field.getValue();
    return null;
  }

  public String formatErrorRecords() {
    StringBuilder sb = new StringBuilder();
    int seq = 0;
    for (Map<String, String> record : error.getRecords())
      sb.append('[').append(seq++).append("] ").append(record).append(System.getProperty("line.separator"));
    return sb.toString();
  }

  public void visit(Object visitor) throws Exception {
    IDriverExceptionVisitor v = (IDriverExceptionVisitor) visitor;
    v.exceptionInfo(getMessage());
    int seq = 0;
    for (Map<String, String> record : error.getRecords()) {
      for (Map.Entry<String, String> field : record.entrySet())
        v.nextRecordFromTop("Error", seq, field.getKey(), field.getValue(), record);
      seq++;
    }
  }

  public DriverError unwrap() {
    return error;
  }

  private Map<String, String> findRecord(String field, String value) {
    for (Map<String, String> record : error.getRecords())
      if (value != null && value.equalsIgnoreCase(record.get(field)))
        return record;
    return null;
  }
}
