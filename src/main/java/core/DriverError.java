package core;

import BelriVel.CodedException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An error of the engine as the driver reports it: one record for the exception and one for each of its
 * causes, each with the source that raised it, its code and its message.
 */
public class DriverError {
  private final Exception exception;
  private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();

  public DriverError(Exception exception) {
    this.exception = exception;
    for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
      Map<String, String> record = new LinkedHashMap<String, String>();
      record.put("Source", t.getClass().getSimpleName());
      String code = t instanceof CodedException ? ((CodedException) t).getCode()
          : t instanceof SQLException ? String.valueOf(((SQLException) t).getErrorCode()) : null;
      if (code != null)
        record.put("Code", code);
      record.put("Message", String.valueOf(t.getMessage()));
      records.add(record);
    }
  }

  public Exception getException() {
    return exception;
  }

  public String getMessage() {
    return exception.getMessage() == null ? exception.toString() : exception.getMessage();
  }

  /**
   * The records from the top exception down to its first cause.
   */
  public List<Map<String, String>> getRecords() {
    return records;
  }
}
