/*
 * Holds message category constants and formats patterns: the pattern is optionally translated into
 * the default language, then each {i} placeholder is replaced with its argument.
 */
package BelriVel;

/**
 * Formats the engine's messages: {0}, {1}, ... stand for the arguments.
 */
public class Messages {
    public static final String DEFAULT_LANGUAGE = "en";
    public static final MessageCategory ALTER_TABLE = new MessageCategory("AlterTable");
    public static final MessageCategory BACKUP = new MessageCategory("Backup");
    public static final MessageCategory STATEMENT = new MessageCategory("Statement");
    public static final MessageCategory bundle = new MessageCategory("Replication");
    public static final String REQUEST_RETRY = "Retry";

    public static String format(MessageTranslator translator, String format, Object[] args) {
        String text = translator == null ? format : translator.translate(DEFAULT_LANGUAGE, format);
        if (args != null)
            for (int i = 0; i < args.length; i++)
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }

    public static ServiceException createError(MessageTranslator translator, String code, String format, Object[] args) {
        return new ServiceException(code, format(translator, format, args));
    }
}
