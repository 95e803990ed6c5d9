package BelriVel;

import java.io.PrintWriter;
import java.io.StringWriter;

/** A script parse or feed error with its code, and static helpers that turn any error into text. */
public class ExceptionUtils extends ServiceException {

    public ExceptionUtils(String code, String message) {
        super(code, message);
    }

    /**
     * The message of the error, or its class name when it has none.
     */
    public static String describe(Throwable t) {
        return StringUtil.describe(t);
    }

    /**
     * The first message found along the cause chain, or the class name of the error when none has one.
     */
    public static String getMessage(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c.getMessage() != null) {
                return c.getMessage();
            }
        }
        return t.getClass().getName();
    }

    public static String toStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
