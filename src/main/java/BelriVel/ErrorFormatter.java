package BelriVel;

/** The text of an error for a message. */
public class ErrorFormatter {

    public static String format(Exception e) {
        return StringUtil.describe(e);
    }
}
