package BelriVel;

/**
 * What an error is: where it arises and its message.
 */
public class ErrorInfo {
    private final ErrorCategory category;
    private final String message;

    public ErrorInfo(ErrorCategory category, String message) {
        this.category = category;
        this.message = message;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }
}
