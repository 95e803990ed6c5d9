/*
 * Event sink for leveled info, warning and error messages and for raw inbound and outbound bytes.
 */
package BelriVel;

public interface LogSink extends BaseEventSink {
    void logInfo(int level, String value);

    void logWarning(int level, String value);

    void logError(int level, String message);

    void logDataIn(byte[] data);

    void logDataOut(byte[] data);
}
