package BelriVel;

/**
 * The category and text of an error to raise.
 */
public class MessageBuilder extends ErrorInfo {

    public MessageBuilder(ErrorCategory category, String message) {
        super(category, message);
    }
}
