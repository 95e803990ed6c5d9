/*
 * Queries a driver exception's error records by source, code or property, and supports formatting,
 * visiting and unwrapping to a DriverError.
 */
package cdata.jdbc.exchange;

import core.DriverError;

public interface IDriverSQLException {
    boolean containsErrorSource(String errorSource);
    int getErrorCodeFromSource(String errorSource);
    boolean containsErrorCode(int errorCode);
    String findErrorProperty(String property);
    String formatErrorRecords();
    void visit(Object visitor) throws Exception;
    DriverError unwrap();
}
