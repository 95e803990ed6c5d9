package BelriVel;

import java.util.Hashtable;

/**
 * Reads the rows of an input given as an aggregate, &lt;rows&gt;&lt;row&gt;&lt;Column&gt;value&lt;/Column&gt;...&lt;/row&gt;...&lt;/rows&gt;:
 * the form in which a procedure's input that names a temporary table (Name#TEMP) reaches its script.
 */
public class RecordSetParser {

    public static RecordSet[] parse(ActionContext context, String value, String input, String columns, boolean required, boolean strict)
            throws ServiceException {
        if (value == null || !value.trim().startsWith("<"))
            throw new ServiceException("rsb:table", "The value [" + value + "] of " + input + " is not recognized as a valid table name or aggregate.");
        SoapResponseReader reader = new SoapResponseReader(context);
        reader.mapPaths(new Hashtable(), "/rows/row", true);
        reader.parse(value);
        return reader.getRecords().toArray(new RecordSet[0]);
    }
}
