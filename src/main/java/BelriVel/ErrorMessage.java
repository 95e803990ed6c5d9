package BelriVel;

/**
 * The text of an error, as ErrorMessageBuilder.createException takes it.
 */
public class ErrorMessage extends ErrorInfo {

    public ErrorMessage(ErrorCategory category, String message, int code) {
        super(category, message, code);
    }

    /** Builds an ErrorMessage. */
    public static class Builder extends ErrorInfo.Builder {
        @Override
        public ErrorMessage build() {
            return new ErrorMessage(category, message, code);
        }
    }
}
