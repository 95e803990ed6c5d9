/*
 * Declares the logging calls that a stream writer also offers. They cover messages at a given
 * level, messages carrying a detail string, a section and code, a byte payload or a flag array,
 * keyed coded messages, and section-and-label variants.
 */
package BelriVel;

public interface DiagnosticLogger extends BaseStreamWriter {

   void logInfo(int lvl, String msg);

   void logCodedMessage(String key, int severity, String param);

   void logWarning(int lvl, String msg);

   void logError(int lvl, String msg);

   void logWithDetail(int lvl, String msg, String detail);

   void logDetailedWarning(int lvl, String section, int code, String msg);

   void logDetailedInfo(int lvl, String section, int code, String msg);

   void logWithPayload(int lvl, String section, int code, String code2, String msg, byte[] payload);

   void logWithFlags(int lvl, String section, int code, String code2, boolean[] flags);

   void logDebug(int lvl, String msg);

   void logTrace(int lvl, String msg);

   void logNamed(String section, String label, String msg);

   void logNamedDetailed(String section, String label, String tag, String msg, String value);

   void logNamedWithCode(String section, String label, String msg, int code, String sub);
}
