package BelriVel;

/** An error of a component's settings or use, with its code. */
public class ConfigException extends RuntimeException {
    private int code;

    public ConfigException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ConfigException(Throwable cause) {
        super(ExceptionUtils.getMessage(cause), cause);
    }

    /** The code and message, as "[code] message". */
    public static String getDetails(ConfigException e) {
        return "[" + e.code + "] " + e.getMessage();
    }
}
