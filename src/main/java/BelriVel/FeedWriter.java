package BelriVel;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Writes rows as OData JSON into output: the names of the entity set and type, the start of the feed, then each
 * row's properties, a value typed by the Edm type of its field (columnMap, else a string; "json" for JSON text).
 */
abstract class FeedWriter {
    /** A field of a row: the name it is written under and its type. */
    static class FieldInfo {
        String name;
        String type;
    }

    protected String schemaNamespace;
    protected String entityTypeName;
    protected String serviceRoot;
    protected String entitySetName;
    protected DataMap requestOptions = new DataMap();
    protected StringBuffer output = new StringBuffer();
    protected double odataVersion = 4.0d;
    protected int writtenRows;
    protected int pendingRows;
    protected boolean singleEntity;
    protected boolean useRowColumns = true;
    protected Hashtable relationshipFields = new Hashtable();
    protected Hashtable columnMap = new Hashtable();
    protected Hashtable selectedFields = new Hashtable();
    protected Object entityKey = "";

    /** Takes the names from the context's odata:serviceroot, odata:namespace, odata:entitytype and odata:entityset. */
    public void setupNames(ScriptExecutionContext context) throws ServiceException {
        DataMap d = context.getData();
        serviceRoot = d.getValue("odata:serviceroot");
        schemaNamespace = d.getValue("odata:namespace");
        entityTypeName = d.getValue("odata:entitytype");
        entitySetName = d.getValue("odata:entityset");
    }

    protected boolean supportsTopLevelWrite() {
        return false;
    }

    /** The feed's writing has begun; an error before it is thrown. */
    protected void markStarted(ScriptExecutionContext context, ServiceException error) throws ServiceException {
        // A null error returns quietly, so callers may always pass what they hold.
        if (error != null)
            throw error;
    }

    protected abstract void writeFeedStart(ScriptExecutionContext context, DataMap data) throws ServiceException;

    protected abstract void writeEntry(ScriptExecutionContext context, DataMap data) throws ServiceException;

    protected void prepareRow(DataMap data) {
    }

    protected void appendSeparator() {
        appendSeparatorTo(output);
    }

    protected void appendSeparatorTo(StringBuffer buffer) {
        buffer.append(", ");
    }

    protected void writeProperty(String name, String type, String value) {
        writePropertyTo(name, type, value, output);
    }

    protected void writePropertyTo(String name, String type, String value, StringBuffer buffer) {
        // Only json, Edm.Boolean and the whole-name matches Edm.Int*, Double, Single, Decimal and
        // Byte go in raw. A null value, a null type or any other type goes through
        // ODataCommand.json.
        boolean bare = value != null && type != null && (type.equals("json") || type.equals("Edm.Boolean") || type.matches("Edm\\.(Int.*|Double|Single|Decimal|Byte)"));
        buffer.append(ODataCommand.json(name)).append(':').append(bare ? value : ODataCommand.json(value));
    }

    protected FieldInfo resolveField(String name) {
        FieldInfo field = new FieldInfo();
        field.name = name;
        // A name missing from columnMap leaves type null, and writePropertyTo then treats the
        // value as a string.
        field.type = (String) columnMap.get(name);
        return field;
    }

    /** Writes what is written so far to the context's output. */
    protected void flush(ScriptExecutionContext context) throws ServiceException {
        try {
            // With no output stream, the text written so far is still cleared below and so
            // discarded.
            if (context.out != null)
                context.out.write(output.toString().getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new ServiceException("odata:write", "The OData output cannot be written: " + e.getMessage(), e);
        }
        // The buffer is cleared only after a successful write. On IOException it keeps its text.
        output.setLength(0);
    }
}
