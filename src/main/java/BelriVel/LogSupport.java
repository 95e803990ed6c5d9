/*
 * Logging operations an implementer provides: coded messages, raw bytes, level, and token
 * expansion.
 */
package BelriVel;

interface LogSupport {
    void logCode(int code, String message);

    void logBytes(String key, byte[] bytes);

    int getLogLevel();

    void setLogLevel(int level);

    boolean formatToken(StringBuffer builder, String token);
}
