/*
 * Configuration error with a code, plus a helper that gets an exception's message.
 */
package BelriVel;

public class LogException extends ConfigException {
    public LogException(int code, String message) {
        super(code, message);
    }

    public static String messageOf(Exception e) {
        return ExceptionUtils.getMessage(e);
    }
}
