package BelriVel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of the driver: the script /resources/&lt;Table&gt;.rsd, whose info gives the columns and whose pushed items are the rows.
 */
public class ScriptTable {
    private static final Hashtable<String, ScriptTable> tables = new Hashtable<String, ScriptTable>();
    private static final int MAX_PAGES = 10000;

    private final String name;
    private final String text;
    private final ScriptParser parser;
    private ColumnInfo[] columns;

    private ScriptTable(String name, String text) throws ScriptException {
        this.name = name;
        this.text = text;
        this.parser = parse(name, text);
    }

    /**
     * The table of that name, its script read once; a table without a script does not exist.
     */
    public static ScriptTable get(ConnectionProperties2 connection, String table) throws Exception {
        return get(table, ".rsd", "The table [{0}] does not exist.");
    }

    /**
     * The stored procedure of that name: the script /resources/&lt;Name&gt;.rsb, its inputs and its columns in its info.
     */
    public static ScriptTable getProcedure(String procedure) throws Exception {
        return get(procedure, ".rsb", "The procedure [{0}] does not exist.");
    }

    private static ScriptTable get(String table, String extension, String missing) throws Exception {
        EwsOperations.registerDefaults();
        String key = table.toLowerCase() + extension;
        ScriptTable found = tables.get(key);
        if (found != null)
            return found;
        String name = table;
        String text = readScript(name + extension);
        if (text == null) {
            name = indexedName(table);
            text = name == null ? null : readScript(name + extension);
        }
        if (text == null)
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, Messages2.format(missing, table));
        found = new ScriptTable(name, text);
        tables.put(key, found);
        return found;
    }

    private static ScriptParser parse(String name, String text) throws ScriptException {
        ScriptParser parser = new ScriptParser(null);
        parser.parse(name, name + ".rsd", text, null, null);
        return parser;
    }

    private static String readScript(String file) {
        try {
            return ExceptionUtils2.readResource(file);
        } catch (ScriptException e) {
            return null;
        }
    }

    // The name as the optional index /resources/tables.txt writes it, one table a line; null when it has none.
    private static String indexedName(String table) {
        String index;
        try {
            index = ExceptionUtils2.readResource("tables.txt");
        } catch (ScriptException e) {
            return null;
        }
        if (index != null)
            for (String line : index.split("\r?\n"))
                if (line.trim().equalsIgnoreCase(table))
                    return line.trim();
        return null;
    }

    /**
     * The descriptor of the script's info, or null for a script without one.
     */
    public Operation2 getInfo() {
        InfoScript info = findInfo(parser.rootNode);
        return info == null ? null : info.getScript();
    }

    private static InfoScript findInfo(ElementNode node) {
        if (node.command instanceof InfoScript)
            return (InfoScript) node.command;
        for (Object child : node.getChildren()) {
            InfoScript info = findInfo((ElementNode) child);
            if (info != null)
                return info;
        }
        return null;
    }

    /**
     * The columns of the table, one for each attr of the info.
     */
    public synchronized ColumnInfo[] getColumns() {
        if (columns == null) {
            Operation2 info = getInfo();
            Vector fields = info == null ? new Vector() : info.getColumns();
            ColumnInfo[] result = new ColumnInfo[fields.size()];
            for (int i = 0; i < result.length; i++) {
                Operation2.Field field = (Operation2.Field) fields.get(i);
                Hashtable attrs = field.attrs;
                result[i] = new ColumnInfo(i + 1, "", "", name, field.name, typeOf((String) attrs.get("xs:type")), 0,
                        number(attrs, "columnsize"), number(attrs, "precision"), number(attrs, "scale"), false,
                        !"false".equals(attrs.get("other:filterable")), flag(attrs, "hidden"), !flag(attrs, "required"),
                        flag(attrs, "readonly"), flag(attrs, "key"), false, attrs.get("desc") == null ? "" : (String) attrs.get("desc"),
                        attrs, null);
            }
            columns = result;
        }
        return columns;
    }

    private static int typeOf(String type) {
        switch (type == null ? "string" : type.toLowerCase()) {
        case "int":
            return Types.INTEGER;
        case "long":
            return Types.BIGINT;
        case "double":
            return Types.DOUBLE;
        case "decimal":
            return Types.DECIMAL;
        case "boolean":
            return Types.BOOLEAN;
        case "datetime":
            return Types.TIMESTAMP;
        case "date":
            return Types.DATE;
        case "time":
            return Types.TIME;
        default:
            return Types.VARCHAR;
        }
    }

    private static int number(Hashtable attrs, String name) {
        try {
            return attrs.get(name) == null ? 0 : Integer.parseInt(((String) attrs.get(name)).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean flag(Hashtable attrs, String name) {
        return "true".equalsIgnoreCase((String) attrs.get(name));
    }

    /**
     * The rows the script pushes for that input, each an Object[] of the values of the columns; a page is followed
     * by the page of its next state: the rows@next of its last row, else the first state its run left in the
     * pageprovider; the read ends on a page without one or on a state already read. Each read runs its own copy of
     * the script, since commands keep the state of a run.
     */
    public Vector read(ConnectionProperties2 connection, NativeQuery query, DataMap input) throws Exception {
        ScriptParser script = parse(name, text);
        Vector rows = new Vector();
        HashSet<String> seen = new HashSet<String>();
        for (int page = 0; page < MAX_PAGES; page++) {
            String next = readPage(connection, script, query, input, rows);
            if (next == null || next.length() == 0 || !seen.add(next))
                break;
            input.setValue("rows@next", next);
        }
        return rows;
    }

    // Runs the script once, headless, adding its rows; returns the next state.
    private String readPage(ConnectionProperties2 connection, ScriptParser script, NativeQuery query, DataMap input, Vector rows) throws Exception {
        ConnectionContext context = (ConnectionContext) connection.getEngine().createContext(null, null, null, null, 8);
        ExecutionContext2 ec = context.getCommand();
        ec.setResource("connection", connection);
        if (query != null)
            ec.setResource("query", query);
        PageProvider pages = new PageProvider();
        ec.setResource("pageprovider", pages);
        ResultQueue queue = ResultQueue.create(context, script, new RsbItem(input, true), null, null, false);
        queue.setTimeoutSeconds(0);
        String next = null;
        while (queue.hasNext(-1)) {
            DataMap item = ((RecordItem) queue.nextRow()).getItem();
            rows.add(toRow(item));
            next = item.getValue("rows@next");
        }
        if ((next == null || next.length() == 0) && !pages.getPages().isEmpty())
            next = pages.getPages().get(0);
        return next;
    }

    private Object[] toRow(DataMap item) {
        ColumnInfo[] cols = getColumns();
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            Vector values = item.getValues(cols[i].getName(), false);
            if (values == null || values.isEmpty())
                continue;
            StringBuilder text = new StringBuilder();
            for (Object v : values)
                text.append(text.length() > 0 ? "," : "").append(v);
            row[i] = convert(text.toString(), cols[i].getSqlType());
        }
        return row;
    }

    // The text as a value of the column's type; the text itself when it is not one.
    private static Object convert(String text, int type) {
        String s = text.trim();
        try {
            switch (type) {
            case Types.INTEGER:
                return Integer.valueOf(s);
            case Types.BIGINT:
                return Long.valueOf(s);
            case Types.DOUBLE:
                return Double.valueOf(s);
            case Types.DECIMAL:
                return new BigDecimal(s);
            case Types.BOOLEAN:
                return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) ? (Object) Boolean.valueOf(s) : text;
            case Types.TIMESTAMP:
                return timestamp(s);
            case Types.DATE:
                return java.sql.Date.valueOf(s);
            case Types.TIME:
                return java.sql.Time.valueOf(s);
            default:
                return text;
            }
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static Timestamp timestamp(String s) {
        try {
            return Timestamp.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException e) {
            return SqlFunction.toTimestamp(s);
        }
    }
}
