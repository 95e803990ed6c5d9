package BelriVel;

import java.util.Hashtable;

/** Reads the rows of a temporary table that an input names, such as Mailboxes#TEMP. */
public class RecordSetParser {
    /** The temporary tables by lower-case name: the rows that INSERT INTO Name#TEMP stores. */
    public static final Hashtable<String, RecordSet[]> TEMP_TABLES = new Hashtable<String, RecordSet[]>();

    public static RecordSet[] parse(ActionContext context, String value, String input, String columns, boolean required, boolean strict)
            throws ServiceException {
        RecordSet[] rows = value == null ? null : TEMP_TABLES.get(value.trim().toLowerCase());
        if (rows == null)
            throw new ServiceException("rsb:table", "The value [" + value + "] of " + input + " is not recognized as a valid table name or aggregate.");
        return rows;
    }
}
