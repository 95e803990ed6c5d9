package BelriVel;

/**
 * Formats a message pattern: {0}, {1}, ... stand for the arguments.
 */
public class MessageFormatter {

    public static String format(String pattern, Object... args) {
        return Messages.format(null, pattern, args);
    }
}
