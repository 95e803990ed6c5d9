package BelriVel;

import java.util.Vector;

/**
 * A JSON result writer. Dumps the output of a data connector in to JSON documents.
 */
public class JsonResultWriter extends RecordWriter {

    private boolean excludeRss = false;
    private String separator = "";
    private Vector columnNames;
    protected StringBuffer buffer = new StringBuffer();

    /**
     * Appends the columns of the given row to the buffer as JSON members.
     */
    private void writeColumns(DataMap rec) throws ServiceException {
        if (fixedColumns) {
            columnNames = getColumnNames();
        } else {
            columnNames = rec.getNames((String) null, false);
        }
        boolean first = true;

        for (int i = 0; i < columnNames.size(); i++) {
            String origName = (String) columnNames.elementAt(i);
            QualifiedName field = ScriptUtils.parseName(origName);
            if (field != null) {
                // Skip internal RSS columns
                if (field.prefix != null
                        && field.prefix.equals("rss")
                        && excludeRss) {
                    continue;
                }
                if (columnFilter.size() == 0 || columnFilter.containsKey(field.localName) || columnFilter.containsKey("*")) {
                    if (!first) buffer.append(",");
                    else first = false;
                    String name = getDisplayName(field.localName);
                    buffer.append("\"" + escapeJson(OsUtils.coalesce(name, origName)) + "\":");
                    Vector colVals = rec.getValues(origName, true);
                    if (colVals == null) {
                        buffer.append("null");
                    } else if (colVals.size() == 1) {
                        buffer.append("\"" + escapeJson((String) colVals.elementAt(0)) + "\"");
                    } else {
                        buffer.append("[");
                        for (int colValsIndex = 0; colValsIndex < colVals.size(); colValsIndex++) {
                            if (colValsIndex != 0) {
                                buffer.append(",");
                            }
                            buffer.append("\"" + escapeJson((String) colVals.elementAt(colValsIndex)) + "\"");
                        }
                        buffer.append("]");
                    }
                }
            }
        }
    }

    /**
     * Writes a row returned from a data connector to the HTTP response stream in JSON.
     */
    @Override
    public void writeRecord(
            ScriptExecutionContext context,
            DataMap row) throws ServiceException {
        buffer.append(separator + "{");
        this.writeColumns(row);
        buffer.append("}");
        separator = ",\n";
        flushBuffer(context);
    }

    protected void flushBuffer(ScriptExecutionContext context) throws ServiceException {
        try {
            byte[] arr = ByteConverter.getBytes(buffer.toString());
            if (context.out != null) {
                context.out.write(arr);
                context.out.flush();
            }
            buffer.setLength(0);
        } catch (java.lang.Exception e) {
            throw new ServiceException("rsb:json_repsonse", "Unable to write JSON to the "
                    + "response.The write failed because of the following error."
                    + ErrorFormatter.format(e));
        }
    }

    /**
     * Escapes the given string
     */
    protected String escapeJson(String input) {
        if (input == null || input.length() <= 0) {
            return "";
        }
        char prevChar = 0;
        char c = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); ++i) {
            prevChar = c;
            c = input.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    // Safely escape "</"
                    if (prevChar == '<')
                        sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c >= '\u0000' && c <= '\u001F'
                            || c >= '\u0080' && c <= '\u009F'
                            || c >= '\u2000' && c <= '\u20FF') {
                        String last4 = "000" + ScriptUtils.toHex(ByteConverter.toBytes(c, 4));
                        sb.append("\\u" + last4.substring(last4.length() - 4));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Writes the header of the JSON response.
     */
    @Override
    public void writeHeader(ScriptExecutionContext context) throws ServiceException {
        //is this a JSONP request?
        if (OsUtils.toBoolean(context.getParameters().get("jsonp"), false)) {
            super.writeHeader(context);
        } else {
            super.writeHeader(context);
            if (ScriptUtils.hasOption("ex_non_rss", context.flags)) {
                excludeRss = true;
            }
            String file = "results.json";
            String title = context.getParameters().get("rss:title");
            if (title != null) {
                file = title.replaceAll("[\\p{Cntrl}\";\\\\]", "_") + ".json";
            }

            // Content-Disposition
            if (context.getAttribute("_httpheaders") != null) {
                context.getAttribute("_httpheaders").setHeader("Content-Disposition", "attachment; filename=" + file);
            }

            String arrayname = context.getParameters().get("odata:jsonarrayname");
            if (OsUtils.isEmpty(arrayname)) {
                arrayname = "items";
            }
            if (ScriptUtils.hasOption("addparen", context.flags)) {
                buffer.append("{\"" + escapeJson(arrayname) + "\":[");
            } else {
                buffer.append("{\"" + escapeJson(arrayname) + "\":[");
            }
        }
    }
}
