/*
 * Logging callbacks that receive plain messages, categorized entries with arguments, string
 * records, status codes and flag arrays.
 */
package BelriVel;

interface DataListener {
    void logMessage(String message);

    void logEntry(String category, String name, String comment, String[] arguments);

    void logRecord(String arg1, String arg2, String arg3);

    void logDetail(String arg1, String arg2, String arg3, String arg4);

    void logStatus(String arg1, String arg2, int arg3);

    void logFlags(long structNumber, int startNum, int endNum, boolean[] contextFlags);
}
