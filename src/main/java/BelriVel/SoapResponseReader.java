/*
 * Parses a whole XML response with SAX and turns it into RecordSet rows. Configuration comes
 * first: a column map, an aggregate map, row paths or a root path, and flags. parse then calls
 * start, which takes lower-cased copies of the maps and decides which element paths form rows.
 * After that, the inner Handler feeds startElement and endElement, which track the current path
 * and a stack of text buffers and pass mapped values to Collector. Values read inside a row go
 * into that row. Values read outside rows are held as ContextValues and copied into rows that
 * start later under the same ancestor. A row is stored when its element ends, and handler
 * exceptions are kept in error and rethrown after parsing. finish or close then hands the rows to
 * the listener, or to the context's output.
 */
package BelriVel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Reads a SOAP response into rows: mapped paths become columns, each element of the row path a row. */
public class SoapResponseReader {
    protected final ActionContext context;
    protected RowListener listener;
    /**
     * Maps full element paths, or element@attribute paths, to column names; start lower-cases the
     * keys, so matching ignores case.
     */
    protected Hashtable columnMap = new Hashtable();
    /**
     * Maps element paths to columns whose value is the element's inner XML rather than its text.
     */
    protected Hashtable aggregateMap = new Hashtable();
    /**
     * This single row element path is used only when rowPaths is empty.
     */
    protected String rootPath = "";
    protected ArrayList rowPaths = new ArrayList();
    protected boolean autoMap;
    /**
     * With OCCURRENCES, only the last entry of rowPaths forms rows.
     */
    protected OutputMode outputMode = OutputMode.ITEMS;
    protected char delimiter = '_';
    /**
     * When false, values after the first for a column already set in the row are dropped.
     */
    protected boolean repeatValues = true;
    protected boolean trimValues;
    protected boolean includeEmpty = true;
    protected String contentType;
    /** The prefix of the columns of the rows, as in ews:ItemId; none when empty. */
    protected String prefix = "";

    /** Whether the parser is inside a row. */
    protected boolean emitRows;
    /** The explicit map, full path to column. */
    protected Map values = columnMap;
    protected Collector collector = new Collector();
    /**
     * Set after every element end and cleared at every start. When an element ends right after a
     * child, it is therefore seen as having children, and its own text is not used.
     */
    protected boolean ignoreText;
    /**
     * The buffer of the innermost open element, always the top of texts, which receives the SAX
     * character data.
     */
    protected StringBuilder text = new StringBuilder();
    /**
     * The first exception thrown while handling events; once set, later events are ignored.
     */
    protected Exception error;
    protected String localName;
    /**
     * Slash-joined local names of the open elements, such as /envelope/body read as
     * /Envelope/Body.
     */
    protected StringBuilder currentPath = new StringBuilder();
    /**
     * The attributes of the element being started, with xmlns declarations left out and prefixes
     * stripped.
     */
    protected XmlAttributes currentAttributes = new XmlAttributes();

    private ArrayList<RecordSet> records = new ArrayList<RecordSet>();
    /**
     * A lower-cased copy of values, taken at each parse.
     */
    private Hashtable<String, String> explicit;
    private Hashtable<String, String> aggregates;
    /**
     * Lower-cased paths of the elements that start rows.
     */
    private ArrayList<String> rowElements;
    /**
     * One buffer per open element, so its size is the current depth.
     */
    private ArrayList<StringBuilder> texts;
    private ArrayList<ContextValue> contextValues;
    /**
     * At most one row is open at a time; a row element met while a row is open does not start
     * another.
     */
    private RecordSet row;
    private String rowPath;
    /**
     * The inner XML being collected for an aggregate element, its column, and the depth of that
     * element.
     */
    private StringBuilder capture;
    private String captureColumn;
    private int captureDepth;

    public SoapResponseReader(ActionContext context) {
        this.context = context;
    }

    public void setListener(RowListener listener) {
        this.listener = listener;
    }

    public ArrayList<RecordSet> getRecords() {
        return records;
    }

    public ArrayList<RecordSet> getRows() {
        return getRecords();
    }

    /** Sets the explicit map, the row path and whether the row's other descendants become columns too. */
    public void mapPaths(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        // Clearing the row paths makes start fall back to the row path given here.
        setRowPaths(null);
        setColumnMap(paths);
        setRootPath(rowPath);
        this.autoMap = autoMap;
    }

    public void addPath(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void parse(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        // This overload only configures the reader; parse(String) does the reading.
        mapPaths(paths, rowPath, autoMap);
    }

    public void setColumnMap(Hashtable columnMap) {
        this.columnMap = columnMap;
        this.values = columnMap;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setRoot(String prefix) {
        setPrefix(prefix);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setRootPrefix(String prefix) {
        setPrefix(prefix);
    }

    public void setPath(String prefix) {
        setPrefix(prefix);
    }

    public void setMappings(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void addMapping(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void setPaths(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void setRecordPaths(Hashtable paths, ArrayList rowPaths, boolean autoMap) throws ServiceException {
        // Delegates to the list form of readItems, which clears the root path and keeps all the
        // row paths.
        readItems(paths, rowPaths, autoMap);
    }

    public void setNamespace(String prefix) {
        setPrefix(prefix);
    }

    public void mapFields(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void mapColumns(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void setRowPaths(ArrayList rowPaths) {
        this.rowPaths = rowPaths;
    }

    public void setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    public void setAggregateMap(Hashtable aggregateMap) {
        this.aggregateMap = aggregateMap;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public void setStartLevel(int level) {
    }

    public void setRepeatValues(boolean repeatValues) {
        this.repeatValues = repeatValues;
    }

    public void setTrimValues(boolean trimValues) {
        this.trimValues = trimValues;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        setIncludeEmpty(!skipEmpty);
    }

    public void setEnabled(boolean enabled) {
    }

    public void setStrict(boolean strict) {
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Reads the response when given one, else takes the content type. */
    public void load(String text) throws ServiceException {
        // Text that starts with '<' after trimming is parsed; anything else, null included, is
        // stored as the content type.
        if (text != null && text.trim().startsWith("<")) {
            parse(text);
        } else {
            setContentType(text);
        }
    }

    public void setNamespacePrefix(String prefix) {
        setPrefix(prefix);
    }

    /** Element prefixes are always ignored; the flags of the operations change nothing. */
    public void setFlag(boolean flag) {
    }

    public void setNamespaceAware(boolean flag) {
    }

    public void setIgnoreNamespace(boolean flag) {
    }

    public void setIgnoreNamespaces(boolean flag) {
    }

    public void setUsePrefix(boolean flag) {
    }

    public void setStreaming(boolean flag) {
    }

    public void setRowRoot(String path) {
    }

    public void setXPaths(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void setMapping(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void addFieldMap(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void setRecordPath(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void readItems(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void readItems(Hashtable paths, ArrayList rowPaths, boolean autoMap) throws ServiceException {
        mapPaths(paths, "", autoMap);
        setRowPaths(rowPaths);
    }

    public void readAll(String response) throws ServiceException {
        parse(response);
    }

    public ArrayList<RecordSet> getResults() {
        return getRecords();
    }

    public void setHandler(RowListener listener) {
        setListener(listener);
    }

    public void addRowHandler(RowListener listener) {
        setListener(listener);
    }

    public void read() throws ServiceException {
        finish();
    }

    public void process() throws ServiceException {
        finish();
    }

    public void emitRecords() throws ServiceException {
        finish();
    }

    public void setFormat(String contentType) {
        setContentType(contentType);
    }

    /** Reads the whole response; rows go to the listener as they end, and are kept for getRecords. */
    public void parse(String response) throws ServiceException {
        // start resets all per-parse state, including a fresh records list, so the reader can
        // parse more than once.
        start();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespaces are not processed, and prefixes are stripped from names, so paths use
            // local names only.
            factory.setNamespaceAware(false);
            // A response containing a DOCTYPE declaration fails here and is reported as xml:parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new InputSource(new StringReader(response)), new Handler());
        } catch (Exception e) {
            // When a handler stored an error, the SAXException used to stop the parser is
            // discarded in favour of that original error.
            if (error == null) {
                error = new ServiceException("xml:parse", "Cannot read the XML response: " + StringUtil.describe(e), e);
            }
        }
        rethrow();
    }

    public void setContent(String response) throws ServiceException {
        parse(response);
    }

    public void read(String response) throws ServiceException {
        parse(response);
    }

    public void setResponse(String response) throws ServiceException {
        parse(response);
    }

    /** As close, and without a listener pushes each row as an output row of the operation. */
    public void finish() throws ServiceException {
        // With a listener, close has already delivered the rows and the loop never runs. Without
        // one, each stored row is copied to the context's output and committed in order.
        close();
        try {
            for (int i = 0; listener == null && i < records.size(); i++) {
                copyToOutput(records.get(i));
                context.commitRow();
            }
        } catch (ServiceException e) {
            throw e;
        } catch (ScriptException e) {
            throw ExceptionFactory.create(e);
        }
    }

    public void writeOutput() throws ServiceException {
        finish();
    }

    public void readAll() throws ServiceException {
        finish();
    }

    /** Rethrows an error met while reading and hands all rows to the listener. */
    public void close() throws ServiceException {
        // Errors come first, so rows are not delivered after a failed parse.
        rethrow();
        if (listener != null) {
            try {
                listener.onRecords(records);
            } catch (Exception e) {
                throw ExceptionFactory.create(e);
            }
        }
    }

    public void flush() throws ServiceException {
        finish();
    }

    /** Called by the SAX handler at the start of an element; currentPath is the parent's path. */
    public void startElement(String uri, String qName, String localPart, boolean empty) {
        // Once an error is stored, no more state changes are made.
        if (error != null) {
            return;
        }
        try {
            localName = StringUtil.stripPrefix(qName);
            currentPath.append('/').append(localName);
            String path = currentPath.toString();
            String key = path.toLowerCase();
            // A fresh buffer is pushed for each element, so texts.size() equals this element's
            // depth.
            text = new StringBuilder();
            texts.add(text);
            ignoreText = false;
            // the row path "/" is the document's element
            if (row == null && (rowElements.contains(key) || (rowElements.contains("/") && key.lastIndexOf('/') == 0))) {
                row = new RsbItem(new DataMap(), true);
                rowPath = key;
                emitRows = true;
                // Values collected earlier outside rows, under ancestors still open, are copied
                // into the new row first.
                for (ContextValue v : contextValues) {
                    setRowValue(v.column, v.value);
                }
                if (autoMap) {
                    // With automatic mapping, the row also records the local name of its element.
                    setRowValue("xml:repeatelementname", localName);
                }
            }
            // captureDepth is this element's depth. The Handler tested capture before calling
            // here, so this element's own tags are not captured, only its content.
            if (capture == null && aggregates.containsKey(key)) {
                capture = new StringBuilder();
                captureColumn = aggregates.get(key);
                captureDepth = texts.size();
            }
            for (int i = 0; i < currentAttributes.getLength(); i++) {
                // For example, attribute Id on /Root/Item gives the path /Root/Item@Id, looked up
                // in lower case.
                String attrPath = path + "@" + currentAttributes.getName(i);
                String column = explicit.get(attrPath.toLowerCase());
                // Unmapped attributes get automatic names only inside a row.
                if (column == null && autoMap && emitRows) {
                    column = autoName(attrPath);
                }
                if (column != null) {
                    collector.add(attrPath, column, currentAttributes.getValue(i));
                }
            }
        } catch (Exception e) {
            error = e;
        }
    }

    /** Called by the SAX handler at the end of an element; currentPath is the element's path. */
    public void endElement(String uri, String qName, String localPart, boolean empty) {
        if (error != null) {
            return;
        }
        try {
            String path = currentPath.toString();
            String key = path.toLowerCase();
            int depth = texts.size();
            // The aggregate element itself has ended, and its inner XML becomes the column value;
            // an explicit mapping of the same path is not consulted.
            if (capture != null && depth == captureDepth) {
                String inner = capture.toString();
                capture = null;
                collector.add(path, captureColumn, inner);
            } else {
                String column = explicit.get(key);
                // Automatic columns come only from elements without children inside a row, with
                // text that is not blank, and never from the row element itself.
                if (column == null && autoMap && emitRows && !ignoreText && !key.equals(rowPath)
                        && text.toString().trim().length() > 0) {
                    column = autoName(path);
                }
                if (column != null) {
                    // An element with children passes null, which Collector.add skips.
                    collector.add(path, column, ignoreText ? null : text.toString());
                }
            }
            // The row element's own mapped text is added before the row is closed.
            if (row != null && key.equals(rowPath)) {
                endRow();
            }
            // Outside values are scoped to their deepest ancestor shared with a row element. For
            // example, a value at /a/b/c with row element /a/b/d has scope 2, so it is dropped
            // when /a/b, at depth 2, ends.
            for (Iterator<ContextValue> it = contextValues.iterator(); it.hasNext(); ) {
                if (it.next().scope >= depth) {
                    it.remove();
                }
            }
            // The ended element's buffer is popped and text goes back to the parent's, so
            // character data after this element is added to the parent.
            texts.remove(depth - 1);
            text = texts.isEmpty() ? new StringBuilder() : texts.get(texts.size() - 1);
            currentPath.setLength(path.lastIndexOf('/'));
            ignoreText = true;
        } catch (Exception e) {
            error = e;
        }
    }

    private void start() {
        records = new ArrayList<RecordSet>();
        explicit = lowerKeys(values);
        aggregates = lowerKeys(aggregateMap);
        texts = new ArrayList<StringBuilder>();
        contextValues = new ArrayList<ContextValue>();
        row = null;
        rowPath = null;
        emitRows = false;
        capture = null;
        error = null;
        currentPath.setLength(0);
        text = new StringBuilder();
        rowElements = new ArrayList<String>();
        // Row paths take precedence, then the root path, then the common parent of the explicit
        // paths.
        if (rowPaths != null && !rowPaths.isEmpty()) {
            if (outputMode == OutputMode.OCCURRENCES) {
                rowElements.add(((String) rowPaths.get(rowPaths.size() - 1)).toLowerCase());
            } else {
                for (Object p : rowPaths) {
                    rowElements.add(((String) p).toLowerCase());
                }
                // of nested row paths the innermost give the rows
                for (Object p : rowPaths) {
                    for (Object q : rowPaths) {
                        // Of nested row paths, the outer one is removed; for example, with /a/b
                        // and /a/b/c only /a/b/c starts rows.
                        if (((String) q).toLowerCase().startsWith(((String) p).toLowerCase() + "/")) {
                            rowElements.remove(((String) p).toLowerCase());
                        }
                    }
                }
            }
        } else if (!OsUtils.isNullOrEmpty(rootPath)) {
            rowElements.add(rootPath.toLowerCase());
        } else if (!explicit.isEmpty()) {
            // When nothing names the rows, the element holding every mapped path starts the rows.
            rowElements.add(commonParent(explicit.keySet()));
        }
    }

    private static Hashtable<String, String> lowerKeys(Map map) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (map != null) {
            for (Object k : map.keySet()) {
                result.put(((String) k).toLowerCase(), (String) map.get(k));
            }
        }
        return result;
    }

    /** The deepest element that holds every one of the paths. */
    private static String commonParent(Iterable<String> paths) {
        // Each path is reduced to its element: an attribute path to the element before '@', and an
        // element path to its parent. For example, /r/i/a and /r/i/b@x give /r/i and /r/i/b, and
        // so /r/i. Appending '/' keeps /r/it from matching /r/i. The trimming ends at an empty
        // string, which every path then matches.
        String common = null;
        for (String p : paths) {
            String element = p.indexOf('@') >= 0 ? p.substring(0, p.indexOf('@')) : p.substring(0, p.lastIndexOf('/'));
            if (common == null) {
                common = element;
            } else {
                while (!(element + "/").startsWith(common + "/")) {
                    common = common.substring(0, Math.max(common.lastIndexOf('/'), 0));
                }
            }
        }
        return common;
    }

    /** The column name of a path under the current row: its path relative to the row element, lower-cased. */
    private String autoName(String path) {
        // For a row at /a/b, /a/b/c/d becomes c_d with the default delimiter, an attribute of a
        // child /a/b/c@id becomes c@id, and an attribute of the row element /a/b@id becomes _@id.
        String rel = path.substring(rowPath.length()).toLowerCase();
        if (rel.startsWith("@")) {
            return delimiter + rel;
        }
        return rel.substring(1).replace('/', delimiter);
    }

    private void setRowValue(String column, String value) throws ServiceException {
        // With prefix ews, column itemid is stored as ews:itemid.
        column = prefix.length() == 0 ? column : prefix + ":" + column;
        try {
            // The first value sets the column; later ones are added as repeated values only when
            // repeatValues is true.
            if (row.countOf(column) == 0) {
                row.setValue(column, value);
            } else if (repeatValues) {
                row.addValue(column, value);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (ConnectorException e) {
            throw ExceptionFactory.create(e);
        }
    }

    private void endRow() throws Exception {
        // The row state is cleared before the listener runs, so a later row element can start a
        // new row.
        RecordSet done = row;
        row = null;
        rowPath = null;
        emitRows = false;
        records.add(done);
        if (listener != null) {
            copyToOutput(done);
            listener.onRow(context);
        }
    }

    private void copyToOutput(RecordSet done) throws ScriptException {
        for (String name : done.getNames()) {
            String[] vs = done.getValues(name);
            // The first value sets the output, and the rest are added to the context's record set
            // as repeated values of the same name.
            context.setOutput(name, vs[0]);
            for (int i = 1; i < vs.length; i++) {
                context.getRecordSet().addValue(name, vs[i]);
            }
        }
    }

    private void rethrow() throws ServiceException {
        if (error != null) {
            // The error is cleared before it is thrown, so it is reported only once.
            Exception e = error;
            error = null;
            throw ExceptionFactory.create(e);
        }
    }

    /** Sets the values of the current row. */
    protected class Collector {
        /** Sets column to text as add does, in place of the values of that column read before outside rows. */
        public void setValue(String path, String column, String text) throws ServiceException {
            // Removes outside values already held for this column, so the new value replaces them
            // for rows that start later.
            for (Iterator<ContextValue> it = contextValues.iterator(); it.hasNext(); ) {
                if (it.next().column.equals(column)) {
                    it.remove();
                }
            }
            add(path, column, text);
        }

        /** Sets column to text in the current row, or, outside rows, for the rows that follow under the same element. */
        public void add(String path, String column, String text) throws ServiceException {
            // Null comes from elements with children and is ignored; trimming happens before the
            // empty check, so a blank value counts as empty when trimValues is set.
            if (text == null) {
                return;
            }
            if (trimValues) {
                text = text.trim();
            }
            if (text.length() == 0 && !includeEmpty) {
                return;
            }
            if (emitRows) {
                setRowValue(column, text);
                return;
            }
            // The scope is the depth of the deepest ancestor shared with any row element.
            // Splitting /a/b/c on '/' gives an empty first segment, so n counts that segment and n
            // - 1 is the depth.
            String element = path.toLowerCase();
            if (element.indexOf('@') >= 0) {
                element = element.substring(0, element.indexOf('@'));
            }
            String[] segments = element.split("/");
            int scope = 0;
            for (String rowElement : rowElements) {
                String[] rowSegments = rowElement.split("/");
                int n = 0;
                while (n < segments.length && n < rowSegments.length && segments[n].equals(rowSegments[n])) {
                    n++;
                }
                scope = Math.max(scope, n - 1);
            }
            contextValues.add(new ContextValue(scope, column, text));
        }
    }

    /** A value read outside any row, copied into the rows that start before the element holding it ends. */
    private static class ContextValue {
        /**
         * The depth of the element whose end drops this value.
         */
        final int scope;
        final String column;
        final String value;

        ContextValue(int scope, String column, String value) {
            this.scope = scope;
            this.column = column;
            this.value = value;
        }
    }

    /** Turns SAX events into calls of startElement/endElement, and keeps the inner XML of aggregate elements. */
    private class Handler extends DefaultHandler {
        @Override
        public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
            // Descendants of an aggregate element are written back as XML, keeping their qualified
            // names, with xmlns attributes included and attribute values escaped.
            if (capture != null) {
                capture.append('<').append(qName);
                for (int i = 0; i < atts.getLength(); i++) {
                    capture.append(' ').append(atts.getQName(i)).append("=\"").append(StringUtil.escape(atts.getValue(i))).append('"');
                }
                capture.append('>');
            }
            currentAttributes = new XmlAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getQName(i);
                if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                    currentAttributes.add(StringUtil.stripPrefix(name), atts.getValue(i));
                }
            }
            SoapResponseReader.this.startElement(uri, qName, StringUtil.stripPrefix(qName), false);
            // Stops the parser as soon as a handler has stored an error.
            check();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one text node in several calls, so pieces are appended to the
            // current buffer.
            text.append(ch, start, length);
            if (capture != null) {
                capture.append(StringUtil.escape(new String(ch, start, length)));
            }
        }

        @Override
        public void endElement(String uri, String local, String qName) throws SAXException {
            // Closing tags are captured only for elements deeper than the aggregate element, so
            // its own closing tag is not captured.
            if (capture != null && texts.size() > captureDepth) {
                capture.append("</").append(qName).append('>');
            }
            SoapResponseReader.this.endElement(uri, qName, local, !ignoreText && text.length() == 0);
            check();
        }

        private void check() throws SAXException {
            if (error != null) {
                throw new SAXException("stopped");
            }
        }
    }
}
