/*
 * Serves the data-access layer's message texts and builds formatted messages and exceptions
 * through a single shared catalog. The catalog maps a message text to its default-language text.
 * Most entries map a text to itself; the connection-not-opened entry differs only in the capital
 * C. format and createException hand the shared instance to Messages, so every message passes
 * through translate, and the exception helper also tags errors with a name derived from the
 * caller's key.
 */
package BelriVel;

import java.util.Hashtable;

public class ErrorMessageCatalog implements MessageTranslator {
    /**
     * Shared instance used by the static helpers; the constructor is protected, so other code
     * reaches the table through this field or a subclass.
     */
    public static ErrorMessageCatalog instance = new ErrorMessageCatalog();
    /**
     * Keyed by the message text a caller passes as its default, so lookups depend on an exact
     * match of that text, placeholders included.
     */
    private Hashtable<String, String> messages = null;

    protected ErrorMessageCatalog() {
        messages = new Hashtable<String, String>();
        messages.put(
            "The '{0}' connection is not opened",
            "The '{0}' Connection is not opened");
        messages.put(
            "The IDataConnection must be set.",
            "The IDataConnection must be set.");
        messages.put(
            "The '{0}' connection open failed: {1}",
            "The '{0}' connection open failed: {1}");
        messages.put(
            "The '{0}' data type is not supported.",
            "The '{0}' data type is not supported.");
        messages.put(
            "The query string is empty.",
            "The query string is empty.");
        messages.put(
            "The merge operation is not supported in {0} data base.",
            "The merge operation is not supported in {0} data base.");
        messages.put(
            "The drop table operation is not supported in {0} data base.",
            "The drop table operation is not supported in {0} data base.");
        messages.put(
            "The create temp table operation is not supported in {0} data base.",
            "The create temp table operation is not supported in {0} data base.");
        messages.put(
            "'{0}' operation is not supported in '{1}' database.",
            "'{0}' operation is not supported in '{1}' database.");

        messages.put(
            "Failed to create the temp table '{0}'. Error message: [{1}].",
            "Failed to create the temp table '{0}'. Error message: [{1}].");
        messages.put(
            "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
            "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].");
        messages.put(
            "Executed query: DROP TABLE [{0}].",
            "Executed query: DROP TABLE [{0}].");
        messages.put(
            "Failed to drop table [{0}]. Error message: [{1}].",
            "Failed to drop table [{0}]. Error message: [{1}].");
        messages.put(
            "The value [{0}] for column [{1}] is not suitable for type: [{2}].",
            "The value [{0}] for column [{1}] is not suitable for type: [{2}].");
        messages.put(
            "Prepared Parameters: {0}.",
            "Prepared Parameters: {0}.");
        messages.put(
            "[Parameter Column:{0}, DataType:{1}, Value:{2}]",
            "[Parameter Column:{0}, DataType:{1}, Value:{2}]");
        messages.put(
            "Started transaction",
            "Started transaction");
        messages.put(
            "Ended transaction",
            "Ended transaction");
        messages.put(
            "Executing merge from [{0}] to [{1}]",
            "Executing merge from [{0}] to [{1}]");
        messages.put(
            "Cache server or cache driver does not support batch operations. Using single statements.",
            "Cache server or cache driver does not support batch operations. Using single statements.");
        messages.put(
            "Column name '{0}' does not match the name '{1}' found in the cache.",
            "Column name '{0}' does not match the name '{1}' found in the cache.");
        messages.put(
            "Column {0} datatype '{1}' does not match the datatype found in the cache.",
            "Column {0} datatype '{1}' does not match the datatype found in the cache.");
        messages.put(
            "Column {0} size ({1}) does not match the column size found in the cache ({2}).",
            "Column {0} size ({1}) does not match the column size found in the cache ({2}).");
        messages.put(
            "Data time [{0}] does not fall within the expected range.",
            "Data time [{0}] does not fall within the expected range.");
        messages.put(
            "The data type {0} is not supported in DDL statement.",
            "The data type {0} is not supported in DDL statement.");
        messages.put(
            "Drop Table is not supported in Provider Access. Please use the With Truncate option instead or drop the table from the database.",
            "Drop Table is not supported in Provider Access. Please use the With Truncate option instead or drop the table from the database.");
        messages.put(
            "The '{0}' system table does not support.",
            "The '{0}' system table does not support.");
        messages.put(
            "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.",
            "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.");
        messages.put(
            "Azure Synapse does not support merging with column counts over 1020.",
            "Azure Synapse does not support merging with column counts over 1020.");
        messages.put(
            "Columns of merge statement cannot be null or empty.",
            "Columns of merge statement cannot be null or empty.");
        messages.put(
            "Column criteria of merge statement cannot be null or empty",
            "Column criteria of merge statement cannot be null or empty");
    }

    @Override
    public String translate(String key, String defaultVal) {
        // The default text is returned unless the language matches and the table has a non-empty
        // entry for it, so unknown texts and other languages fall back to the caller's text.
        String text = defaultVal;

        // equals is called on key, so key must not be null. Example: with the default language and
        // "The '{0}' connection is not opened", the result is "The '{0}' Connection is not
        // opened".
        if (key.equals(Messages.DEFAULT_LANGUAGE)) {
            String val = messages.get(defaultVal);
            if (!OsUtils.isNullOrEmpty(val)) {
                text = val;
            }
        }

        return text;
    }

    public static String format(String format, Object... args) {
        // Passes the shared catalog as translator, so format strings listed in the table can be
        // replaced before arguments are filled in.
        return Messages.format(instance, format, args);
    }

    public static ServiceException createException(String key, String format, Object... args) {
        // The key gets a suffix before reaching Messages, so a caller passing "Sql" produces an
        // error tagged "SqlDataAccess".
        return Messages.createError(instance, dataAccessName(key), format, args);
    }

    private static String dataAccessName(String key) {
        return (key + "DataAccess");
    }
}
