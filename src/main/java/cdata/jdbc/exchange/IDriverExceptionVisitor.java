/*
 * Callback contract for visiting a driver exception's details: header text, then field values
 * tagged with record type, sequence and category metadata.
 */
package cdata.jdbc.exchange;

import java.util.Map;

public interface IDriverExceptionVisitor {
    void exceptionInfo(String header) throws Exception;
    void nextRecordFromTop(String recordType,
                                   int recordSeq,
                                   String fieldName,
                                   String fieldValue,
                                   Map<String, String> categoryMetaData)
        throws Exception;
}
