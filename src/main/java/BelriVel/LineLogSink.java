/*
 * Defines a sink for log output, taking either a level-numbered line or abbreviated event, error,
 * message and warning entries.
 */
package BelriVel;

public interface LineLogSink {

  void logLine(int level, String message);

  void logEvent(String lineAbbr, String line, int levelChar);

  void logError(String lineAbbr, String line, int levelChar);

  void logMessage(String lineAbbr, String line);

  void logWarning(String lineAbbr, String line);

}
