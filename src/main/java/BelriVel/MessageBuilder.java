/*
 * Error information with a category, message and optional code, plus a nested builder that
 * produces this type.
 */
package BelriVel;

/**
 * The category and text of an error to raise.
 */
public class MessageBuilder extends ErrorInfo {

    public MessageBuilder(ErrorCategory category, String message) {
        super(category, message);
    }

    public MessageBuilder(ErrorCategory category, String message, int code) {
        super(category, message, code);
    }

    public MessageBuilder() {
        // The no-argument form uses the data-source category with no message.
        super(ErrorCategory.DATA_SOURCE, null);
    }

    /**
     * Starts a fresh Builder with only the message set; this instance's category and code are not
     * carried over.
     */
    public ErrorInfo.Builder withMessage(String message) {
        return new Builder().withMessage(message);
    }


    /** Builds a MessageBuilder. */
    public static class Builder extends ErrorInfo.Builder {
        @Override
        public MessageBuilder build() {
            return new MessageBuilder(category, message, code);
        }
    }
}
