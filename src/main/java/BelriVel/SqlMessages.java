/*
 * Static helpers that translate engine messages into the default language through the shared
 * catalog, and wrap them as SQL-category service errors.
 */
package BelriVel;

/**
 * The messages of the SQL engine.
 */
public class SqlMessages extends ErrorMessageCatalog {

    public static String translate(String message) {
        return instance.translate(Messages.DEFAULT_LANGUAGE, message);
    }

    public static String get(String message) {
        return translate(message);
    }

    public static String getText(String message) {
        return translate(message);
    }

    public static ServiceException createError(String message) {
        return ErrorFactory.create(ErrorCategory.SQL, translate(message));
    }
}
