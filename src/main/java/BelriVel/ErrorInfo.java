/*
 * An immutable record of an error's category, message and numeric code. Its fluent Builder has
 * many setters, and they all funnel into withCode or withMessage before build creates the record.
 */
package BelriVel;

/**
 * What an error is: where it arises, its message and its numeric code.
 */
public class ErrorInfo {
    private final ErrorCategory category;
    private final String message;
    private final int code;

    public ErrorInfo(ErrorCategory category, String message) {
        // Without a code, the error gets 0.
        this(category, message, 0);
    }

    public ErrorInfo(ErrorCategory category, String message, int code) {
        this.category = category;
        this.message = message;
        this.code = code;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /** Builds an ErrorInfo of the data source. */
    public static class Builder {
        /**
         * A builder starts as DATA_SOURCE with code 0 and a null message; subclasses can read
         * these protected fields.
         */
        protected ErrorCategory category = ErrorCategory.DATA_SOURCE;
        protected String message;
        protected int code;

        public Builder withCode(int code) {
            this.code = code;
            return this;
        }

        public Builder withMessage(String message) {
            // Each message setter replaces the text, so only the last one called counts.
            this.message = message;
            return this;
        }

        public Builder code(int code) {
            return withCode(code);
        }

        public Builder format(String pattern, Object[] args) {
            return withMessage(OsUtils.format(pattern, args));
        }

        public Builder message(String message) {
            return withMessage(message);
        }

        public Builder text(String message) {
            return withMessage(message);
        }

        public Builder setText(String message) {
            return withMessage(message);
        }

        public Builder setMessage(String message) {
            return withMessage(message);
        }

        public Builder formatMessage(String pattern, Object... args) {
            return withMessage(MessageFormatter.format(pattern, args));
        }

        public Builder withDetail(String title, Object[] details) {
            // The title comes first, then the details, with ": " before the first and ", " between
            // the rest. "Failed" with {a, b} gives "Failed: a, b"; no details gives the title
            // alone.
            StringBuilder text = new StringBuilder(title);
            for (int i = 0; i < details.length; i++)
                text.append(i == 0 ? ": " : ", ").append(details[i]);
            return withMessage(text.toString());
        }

        public Builder withFormat(String pattern, Object... args) {
            return format(pattern, args);
        }

        public ErrorInfo build() {
            // Each call returns a new ErrorInfo, so the builder can be reused.
            return new ErrorInfo(category, message, code);
        }
    }
}
