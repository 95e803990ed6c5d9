package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/** Reads a SOAP response into rows: mapped paths become columns, each element of the row path a row. */
public class SoapResponseReader {
    protected final ActionContext context;
    protected RowListener listener;
    protected Hashtable columnMap = new Hashtable();
    protected Hashtable aggregateMap = new Hashtable();
    protected String rootPath = "";
    protected ArrayList rowPaths = new ArrayList();
    protected boolean autoMap;
    protected OutputMode outputMode = OutputMode.ITEMS;
    protected char delimiter = '_';
    protected boolean repeatValues = true;
    protected boolean trimValues;
    protected boolean includeEmpty = true;
    protected String contentType;

    /** Whether the parser is inside a row. */
    protected boolean emitRows;
    /** The explicit map, full path to column. */
    protected Map values = new Hashtable();
    protected Collector collector = new Collector();
    protected boolean ignoreText;
    protected StringBuilder text = new StringBuilder();
    protected Exception error;
    protected String localName;
    protected StringBuilder currentPath = new StringBuilder();
    protected XmlAttributes currentAttributes = new XmlAttributes();

    public SoapResponseReader(ActionContext context) {
        this.context = context;
    }

    public void setListener(RowListener listener) {
        this.listener = listener;
    }

    public ArrayList<RecordSet> getRecords() {
        throw new UnsupportedOperationException("SoapResponseReader.getRecords: group H (spec section 3).");
    }

    public ArrayList<RecordSet> getRows() {
        return getRecords();
    }

    public void mapPaths(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        throw new UnsupportedOperationException("SoapResponseReader.mapPaths: group H (spec section 3).");
    }

    public void addPath(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void parse(Hashtable paths, String rowPath, boolean autoMap) throws ServiceException {
        mapPaths(paths, rowPath, autoMap);
    }

    public void setColumnMap(Hashtable columnMap) {
        this.columnMap = columnMap;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setRoot(String rootPath) {
        setRootPath(rootPath);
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

    public void setStrict(boolean strict) {
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void load(String contentType) {
        setContentType(contentType);
    }

    public void parse(String response) throws ServiceException {
        throw new UnsupportedOperationException("SoapResponseReader.parse: group H (spec section 3).");
    }

    public void setContent(String response) throws ServiceException {
        parse(response);
    }

    public void read(String response) throws ServiceException {
        parse(response);
    }

    public void finish() throws ServiceException {
        throw new UnsupportedOperationException("SoapResponseReader.finish: group H (spec section 3).");
    }

    public void flush() throws ServiceException {
        finish();
    }

    public void close() throws ServiceException {
        finish();
    }

    /** Called by the SAX handler at the start of an element; currentPath is the parent's path. */
    public void startElement(String uri, String qName, String localPart, boolean empty) {
        throw new UnsupportedOperationException("SoapResponseReader.startElement: group H (spec section 3).");
    }

    /** Called by the SAX handler at the end of an element; currentPath is the element's path. */
    public void endElement(String uri, String qName, String localPart, boolean empty) {
        throw new UnsupportedOperationException("SoapResponseReader.endElement: group H (spec section 3).");
    }

    /** Sets the values of the current row. */
    protected class Collector {
        public void add(String path, String column, String text) throws ServiceException {
            throw new UnsupportedOperationException("SoapResponseReader.Collector.add: group H (spec section 3).");
        }
    }
}
