package BelriVel;

import java.io.File;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;

/**
 * A table of the driver: the script /resources/&lt;Table&gt;.rsd, whose info gives the columns and whose pushed items are the rows.
 */
public class ScriptTable {
    private static final Hashtable<String, ScriptTable> tables = new Hashtable<String, ScriptTable>();
    private static final int MAX_PAGES = 10000;
    private static final Hashtable<String, Hashtable<String, ColumnInfo[]>> graphTables = new Hashtable<String, Hashtable<String, ColumnInfo[]>>();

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
     * The table of that name, its script read once; else, with ShowCustomFoldersAsTables, the custom folder table of
     * that name (the list read again once when the name is not in it), whose script is the Inbox's.
     */
    public static ScriptTable get(EngineConnection connection, String table) throws Exception {
        if (isGraph(connection))
            return graph(connection, table);
        try {
            return load(table, ".rsd");
        } catch (ServiceException e) {
            // Without a connection there are no custom folders to fall back on.
            if (connection == null)
                throw e;
            String name = ColumnMapper.lookupTable(connection, table, false).getAttribute("tablename");
            name = name != null ? name : ColumnMapper.lookupTable(connection, table, true).getAttribute("tablename");
            if (name == null)
                throw e;
            // A custom folder table takes the folder's name and the Inbox script text, and is
            // built anew on each call without being cached.
            return new ScriptTable(name, load("Inbox", ".rsd").text);
        }
    }

    /** The rows an operation outputs, run headless on the connection. */
    static RecordSet[] runOperation(EngineConnection connection, CommandInterface op) throws ServiceException {
        try {
            ScriptExecutionContext ec = ((ConnectionContext) connection.getEngine().createContext(null, null, null, null, 8)).getCommand();
            ec.setResource("connection", connection);
            return new ActionContextImpl(ec).runOperationForRows(op, new RsbItem(new DataMap(), true));
        } catch (Exception e) {
            throw ExceptionFactory.create(e);
        }
    }

    /** Whether the connection reads the Microsoft Graph schema (Schema=MSGraph) rather than EWS. */
    static boolean isGraph(EngineConnection connection) {
        return connection != null && "MSGraph".equalsIgnoreCase(connection.getSchema());
    }

    /** The tables of the connection: those ServiceSchema lists for the Graph schema, else the table scripts. */
    public static Vector<String> names(EngineConnection connection) throws Exception {
        if (!isGraph(connection))
            return names(".rsd");
        Vector<String> names = new Vector<String>();
        for (SourceRow row : connection.query(null, null, null, false).toArray())
            names.add(row.getName());
        return names;
    }

    /**
     * The script of that name and extension: .rsd for a table or view, .rsb for a procedure.
     */
    public static ScriptTable load(String table, String extension) throws Exception {
        EwsOperations.registerDefaults();
        // The cache key ignores the case of the table but keeps the extension, so "Inbox.rsd" and
        // "inbox.rsd" share an entry while a .rsd and a .rsb of one name do not.
        String key = table.toLowerCase() + extension;
        ScriptTable found = tables.get(key);
        if (found != null)
            return found;
        String name = table;
        String text = readScript(name + extension);
        // The exact name is tried first; only on a miss is the class path scanned for a name that
        // differs in case, and the script's own spelling is kept.
        if (text == null) {
            name = indexedName(table, extension);
            text = name == null ? null : readScript(name + extension);
        }
        if (text == null)
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, SqlMessages.format(extension.equals(".rsd") ? "The table [{0}] does not exist."
                    : "The procedure [{0}] does not exist.", table));
        found = new ScriptTable(name, text);
        tables.put(key, found);
        return found;
    }

    /** Drops the scripts read, so that each is read again on its next use. */
    public static void clearCache() {
        // Graph column metadata is not dropped here and stays cached per URL.
        tables.clear();
    }

    /**
     * A table of the Microsoft Graph schema (Schema=MSGraph): a row of ServiceSchema's MSGRAPH list, read by the
     * script msgraph/Table.rsd, with the columns GraphTableMetadata gives it from the service's $metadata.
     */
    private static ScriptTable graph(EngineConnection connection, String table) throws Exception {
        EwsOperations.registerDefaults();
        for (SourceRow row : connection.query(null, null, null, false).toArray())
            if (row.getName().equalsIgnoreCase(table)) {
                // The table is built on each call; only its columns are cached, by service URL.
                ScriptTable t = new ScriptTable(row.getName(), readScript("msgraph/Table.rsd"));
                t.columns = graphColumns(connection).get(row.getName().toLowerCase());
                // A table with no metadata rows gets an empty column array rather than columns
                // read from the script's info.
                if (t.columns == null)
                    t.columns = new ColumnInfo[0];
                return t;
            }
        throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, SqlMessages.format("The table [{0}] does not exist.", table));
    }

    // The columns of the Graph tables by lower-case table name, read once for each service URL.
    private static synchronized Hashtable<String, ColumnInfo[]> graphColumns(EngineConnection connection) throws Exception {
        String url = GraphUrlUtil.getBaseUrl(connection);
        Hashtable<String, ColumnInfo[]> found = graphTables.get(url);
        if (found != null)
            return found;
        ConnectionContext context = (ConnectionContext) connection.getEngine().createContext(null, null, null, null, 8);
        context.getCommand().setResource("connection", connection);
        Hashtable<String, Vector<ColumnInfo>> byTable = new Hashtable<String, Vector<ColumnInfo>>();
        for (RecordSet row : new ActionContextImpl(context.getCommand()).runOperationForRows(new GraphTableMetadata(), new RsbItem(new DataMap(), true))) {
            String table = row.get("TableName");
            // Keys are lower case to match the lookup in graph().
            Vector<ColumnInfo> columns = byTable.get(table.toLowerCase());
            if (columns == null)
                byTable.put(table.toLowerCase(), columns = new Vector<ColumnInfo>());
            Hashtable attrs = new Hashtable();
            for (String n : row.getNames())
                attrs.put(n.toLowerCase(), row.get(n));
            // A repeated column name, compared without case, keeps its first row; ordinals run
            // 1..n without gaps.
            boolean known = false;
            for (ColumnInfo c : columns)
                known |= c.getName().equalsIgnoreCase(row.get("ColumnName"));
            if (!known)
                columns.add(new ColumnInfo(columns.size() + 1, connection.getCatalog(), connection.getSchema(), table, row.get("ColumnName"),
                        typeOf(row.get("DataTypeName")), 0, 0, 0, 0, false, !"false".equals(row.get("other:supportsfilter")), false, true,
                        "true".equals(row.get("IsReadOnly")), "true".equals(row.get("IsKey")), false, "", attrs, null));
        }
        found = new Hashtable<String, ColumnInfo[]>();
        for (String table : byTable.keySet())
            found.put(table, byTable.get(table).toArray(new ColumnInfo[0]));
        graphTables.put(url, found);
        return found;
    }

    /**
     * The names of the scripts of that extension in /resources/ of every root of the class path, sorted.
     */
    public static Vector<String> names(String extension) throws Exception {
        // Names that differ only in case collapse into the first one found.
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Enumeration<URL> roots = ScriptTable.class.getClassLoader().getResources("resources/"); roots.hasMoreElements();) {
            URL root = roots.nextElement();
            // A jar root lists every entry of the jar, so entries are filtered by the root's entry
            // name; a directory root lists bare file names.
            if (root.getProtocol().equals("jar")) {
                JarURLConnection jar = (JarURLConnection) root.openConnection();
                for (Enumeration<JarEntry> e = jar.getJarFile().entries(); e.hasMoreElements();)
                    addName(names, e.nextElement().getName(), jar.getEntryName(), extension);
            } else
                for (String file : new File(root.toURI()).list())
                    addName(names, file, "", extension);
        }
        return new Vector<String>(names);
    }

    private static void addName(TreeSet<String> names, String path, String folder, String extension) {
        // Only direct children of the folder count, so "resources/msgraph/Table.rsd" is not listed
        // with folder "resources/".
        if (path.startsWith(folder) && path.endsWith(extension) && path.indexOf('/', folder.length()) < 0)
            names.add(path.substring(folder.length(), path.length() - extension.length()));
    }

    private static ScriptParser parse(String name, String text) throws ScriptException {
        ScriptParser parser = new ScriptParser(null);
        parser.parse(name, name + ".rsd", text, null, null);
        return parser;
    }

    private static String readScript(String name) {
        try {
            return ScriptUtils.readResource(name);
        } catch (ScriptException e) {
            return null;
        }
    }

    // The name of the script of that extension whose name is the table's in another case; null for none.
    private static String indexedName(String table, String extension) throws Exception {
        for (String name : names(extension))
            if (name.equalsIgnoreCase(table))
                return name;
        return null;
    }

    /**
     * The descriptor of the script's info, or null for a script without one.
     */
    public OperationInfo getInfo() {
        // The first info found in a depth-first walk is used.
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
        // Built once; Graph tables set columns beforehand, so their script info is never
        // consulted.
        if (columns == null) {
            OperationInfo info = getInfo();
            Vector fields = info == null ? new Vector() : info.getColumns();
            ColumnInfo[] result = new ColumnInfo[fields.size()];
            for (int i = 0; i < result.length; i++) {
                OperationInfo.Field field = (OperationInfo.Field) fields.get(i);
                Hashtable attrs = field.attrs;
                // Columns are nullable unless marked required, and a missing desc becomes "".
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

    static int typeOf(String type) {
        // A missing type is read as string, and any unknown type becomes VARCHAR; matching ignores
        // case.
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
            // A missing or non-integer value gives 0; " 255 " gives 255.
            return attrs.get(name) == null ? 0 : Integer.parseInt(((String) attrs.get(name)).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean flag(Hashtable attrs, String name) {
        return "true".equalsIgnoreCase((String) attrs.get(name));
    }

    /**
     * The rows the script pushes for that input, each an Object[] of the values of the columns. The states of the
     * pages still to read are a queue, the pageprovider all runs of a read share: a page puts first the rows@next of
     * its last row, and its run may add states; the next page is that of the first state not read yet, and the read
     * ends when none is left. Each read runs its own copy of the script, since commands keep the state of a run. A cancel
     * of the connection's statement ends the read after a page.
     */
    public Vector read(EngineConnection connection, NativeQuery query, DataMap input) throws Exception {
        // A fresh parse for each read, because commands keep state from their run and two reads
        // must not share it.
        ScriptParser script = parse(name, text);
        Vector rows = new Vector();
        HashSet<String> seen = new HashSet<String>();
        PageProvider pages = new PageProvider();
        // Paging stops after MAX_PAGES (10000) pages even when states remain, and returns the rows
        // read so far without an error.
        for (int page = 0; page < MAX_PAGES; page++) {
            String next = readPage(connection, script, query, input, rows, pages);
            // The cancel is checked only once a page has run, and the rows already gathered are
            // discarded by the throw.
            if (connection.isCancelled())
                throw ErrorFactory.create(ErrorCategory.STMT, SqlMessages.get("The statement was canceled."));
            // The last row's rows@next goes to the front of the queue, so it is read before the
            // states the run added; an empty value is ignored.
            if (next != null && next.length() > 0)
                pages.getPages().add(0, next);
            next = null;
            // States already read are skipped, so a script that returns the same state again ends
            // the read instead of looping.
            while (next == null && !pages.getPages().isEmpty())
                if (!seen.add(next = pages.getPages().remove(0)))
                    next = null;
            if (next == null)
                break;
            input.setValue("rows@next", next);
        }
        return rows;
    }

    /**
     * Runs the script for a write: its input has _op (insert, update or delete), its resource "query" is the
     * statement. Returns the items the script pushes.
     */
    public Vector<DataMap> write(EngineConnection connection, NativeQuery query, DataMap input) throws Exception {
        // A write is a single run with no paging.
        return run(connection, parse(name, text), query, input, new PageProvider());
    }

    /**
     * The count of rows a write's items report: the sum of their @affectedrows, else one an item.
     */
    public static int affected(Vector<DataMap> items) {
        // Items reporting 2 and 3 give 5, with items lacking the value counting 0; three items
        // with none reporting give 3. A non-numeric value throws NumberFormatException.
        int count = 0;
        boolean reported = false;
        for (DataMap item : items) {
            String n = item.getValue("@affectedrows");
            reported |= n != null;
            count += n != null ? Integer.parseInt(n.trim()) : 0;
        }
        return reported ? count : items.size();
    }

    // Runs the script once, headless, adding its rows; returns the rows@next of its last row.
    private String readPage(EngineConnection connection, ScriptParser script, NativeQuery query, DataMap input, Vector rows,
            PageProvider pages) throws Exception {
        String next = null;
        for (DataMap item : run(connection, script, query, input, pages)) {
            rows.add(toRow(item));
            // Only the last item's rows@next counts; when the last item has none, paging continues
            // only from the queued states.
            next = item.getValue("rows@next");
        }
        return next;
    }

    // Runs the script once, headless; the items it pushes.
    private static Vector<DataMap> run(EngineConnection connection, ScriptParser script, NativeQuery query, DataMap input, PageProvider pages)
            throws Exception {
        ConnectionContext context = (ConnectionContext) connection.getEngine().createContext(null, null, null, null, 8);
        ScriptExecutionContext ec = context.getCommand();
        ec.setResource("connection", connection);
        if (query != null)
            ec.setResource("query", query);
        ec.setResource("pageprovider", pages);
        ResultQueue queue = ResultQueue.create(context, script, new RsbItem(input, true), null, null, false);
        queue.setTimeoutSeconds(0);
        Vector<DataMap> items = new Vector<DataMap>();
        while (queue.hasNext(-1))
            items.add(((RecordItem) queue.nextRow()).getItem());
        return items;
    }

    private Object[] toRow(DataMap item) {
        ColumnInfo[] cols = getColumns();
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // A column the item lacks stays null in the row.
            Vector values = item.getValues(cols[i].getName(), false);
            if (values == null || values.isEmpty())
                continue;
            StringBuilder text = new StringBuilder();
            // Several values are joined with commas: ["a", "b"] gives "a,b".
            for (Object v : values)
                text.append(text.length() > 0 ? "," : "").append(v);
            row[i] = convert(text.toString(), cols[i].getSqlType());
        }
        return row;
    }

    // The text as a value of the column's type; the text itself when it is not one.
    private static Object convert(String text, int type) {
        // The trimmed text is parsed, but on failure the untrimmed text is returned.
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
                // Only the literals true and false, in any case, become Boolean; "1" stays text.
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
            // Text with an ISO-8601 offset is converted to its instant; any other text goes to
            // SqlFunction.toTimestamp.
            return Timestamp.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException e) {
            return SqlFunction.toTimestamp(s);
        }
    }
}
