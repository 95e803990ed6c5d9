/*
 * Runs one SQL operation against an OData service and turns the answers into result rows. execute
 * and prepareRequest call each other once. The first execute marks itself as preparing and calls
 * prepareRequest, whose initialize loads the connection and request parameters and whose call back
 * into execute then runs request. request picks the HTTP method from the statement and builds
 * either the URL with its query options, through options and withoutPath, or a JSON body, through
 * body. It sends this with send and flattens each returned entity into a row for processEntry.
 */
package BelriVel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The OData client of an operation: requests requestUrl (or nextUrl, a URL taken as it is) with the query's options
 * ($select, $filter of the conditions the query translator delegates, $orderby, $top, $expand), or the next page
 * (rows@next); reads the JSON answer, an entity or a "value" array of them, each flattened into a row whose columns
 * are the lower-case property paths joined by "_" (from_emailaddress_address); pushes each row with processEntry,
 * its rows@next the @odata.nextLink. An error answer becomes "[code] message".
 */
public abstract class ODataCommand implements CommandInterface {
    /**
     * Integers in answers parse as Long rather than Integer.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
    protected ActionContext actionContext;
    protected EngineConnection settings;
    protected RsbItem requestParams;
    /**
     * Sent as the OData-Version header of every request.
     */
    protected String protocolVersion = "4.0";
    /**
     * Used as $top only when pagingEnabled is true, pageSize is positive and no top parameter is
     * given.
     */
    protected int pageSize;
    protected int skipCount;
    protected int rowLimit;
    protected boolean limitRows;
    protected boolean pagingEnabled = true;
    /**
     * When false, request returns at once, with no call and no rows.
     */
    protected boolean supported = true;
    protected String requestUrl;
    /**
     * Taken as the first page's URL in place of requestUrl; the query options are still appended
     * to it.
     */
    protected String nextUrl;
    protected String entityRef;
    /**
     * The value Singleton means one entity: no value array is read and no $filter, $orderby or
     * $top is sent.
     */
    protected String entitySet;
    /**
     * When set, each entity's list under this property gives the rows instead of the entity
     * itself.
     */
    protected String navigationProperty;
    protected UrlBuilderBase queryBuilder;
    /**
     * True only while prepareRequest runs from execute, so the nested execute does the request
     * instead of preparing again. The finally clears it even when the request fails.
     */
    private boolean preparing;

    /** Runs prepareRequest once; its call back to execute does the request. */
    public void execute(ActionContext ctx) throws EngineException {
        if (preparing) {
            request();
            return;
        }
        preparing = true;
        try {
            prepareRequest(ctx);
        } finally {
            preparing = false;
        }
    }

    /**
     * Called directly, it initializes twice: its execute call finds preparing false and runs
     * prepareRequest once more before the request.
     */
    public void prepareRequest(ActionContext ctx) throws EngineException {
        initialize(ctx);
        execute(ctx);
    }

    /**
     * Builds a fresh requestParams on each call. A ConnectorException is rethrown as a
     * ServiceException with the same code and message, and an EngineException as it is.
     */
    public void initialize(ActionContext ctx) throws EngineException {
        actionContext = ctx;
        settings = (EngineConnection) ctx.getAttribute("connection");
        requestParams = new RsbItem(new DataMap(), true);
        try {
            ConnectionConfigurator.configure(ctx, requestParams);
        } catch (EngineException e) {
            throw e;
        } catch (ConnectorException e) {
            throw new ServiceException(e.getCode(), e.getMessage(), e);
        }
    }

    /** The URL builder writes the dates of filters, in its own format. */
    public void setDateFormat(String dateFormat) {
    }

    /**
     * Runs just before request reads customurlparams and customqueryoptions from requestParams;
     * here it does nothing.
     */
    public void applyCustomQueryOptions() throws EngineException {
    }

    /** The comma list of the OData properties of the columns, for $select. */
    protected String buildSelectClause(String table, List<ColumnInfo> fixed, boolean processEntryEnabled, boolean invisible) throws EngineException {
        StringBuilder select = new StringBuilder();
        List<String> seen = new ArrayList<String>();
        for (ColumnInfo c : fixed)
            queryBuilder.appendColumn(c, c.getName(), select, seen);
        return select.toString();
    }

    /** Pushes the row. */
    public void processEntry(RecordSet record) throws EngineException {
        // Every column of the row, rows@next included, becomes an output before the row is
        // committed.
        for (String name : record.getNames())
            actionContext.setOutput(name, record.get(name));
        actionContext.commitRow();
    }

    private void request() throws EngineException {
        if (!supported)
            return;
        NativeQuery query = (NativeQuery) actionContext.getAttribute("query");
        String table = query.getEntity().getName();
        StatementKind op = query.getOperation();
        // INSERT posts, UPDATE patches and DELETE deletes; any other statement is read with GET.
        String method = op == StatementKind.INSERT ? "POST" : op == StatementKind.UPDATE ? "PATCH" : op == StatementKind.DELETE ? "DELETE" : "GET";
        String url = actionContext.getString("rows@next");
        if (!method.equals("GET")) {
            // A write goes to requestUrl, with the lower-cased table name added for an INSERT:
            // requestUrl a/b with table Items gives a/b/items, and a/b/ gives the same.
            url = requestUrl + (op != StatementKind.INSERT ? "" : (requestUrl.endsWith("/") ? "" : "/") + table.toLowerCase());
        } else if (OsUtils.isNullOrEmpty(url)) {
            url = nextUrl != null ? nextUrl : requestUrl;
            applyCustomQueryOptions();
            String options = StringUtil.orDefault(requestParams.get("customurlparams"), "") + StringUtil.orDefault(requestParams.get("customqueryoptions"), "")
                    + options(query, table, url);
            // Options are joined with & when the URL already has a query string, else with ?.
            url += options.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + options;
        }
        HttpRequest http = new HttpRequest(requestParams, actionContext);
        http.addHeader(requestParams.get("header:name") + "=" + requestParams.get("header:value"));
        http.addHeader("OData-Version=" + protocolVersion);
        String body = send(http, method, url, method.equals("POST") || method.equals("PATCH") ? body(query) : null);
        // A blank answer yields one row holding only @affectedrows 1.
        if (body.trim().isEmpty()) {
            actionContext.setOutput("@affectedrows", "1");
            actionContext.commitRow();
            return;
        }
        Object answer = parse(body);
        // An answer that is a JSON array or scalar becomes an empty map, and so one entity with no
        // properties.
        Map<String, Object> page = answer instanceof Map ? (Map<String, Object>) answer : new LinkedHashMap<String, Object>();
        List<Object> entities = new ArrayList<Object>();
        // A collection's entities sit in its value array; a Singleton answer, or one without that
        // array, is itself the single entity.
        if (!"Singleton".equals(entitySet) && page.get("value") instanceof List)
            entities.addAll((List<Object>) page.get("value"));
        else
            entities.add(page);
        String next = (String) page.get("@odata.nextLink");
        for (Object entity : entities) {
            List<Object> items = new ArrayList<Object>();
            // With navigationProperty set, an entity whose property is missing or not a list gives
            // no rows.
            if (navigationProperty != null && entity instanceof Map && ((Map) entity).get(navigationProperty) instanceof List)
                items.addAll((List<Object>) ((Map) entity).get(navigationProperty));
            else if (navigationProperty == null)
                items.add(entity);
            for (Object item : items) {
                RsbItem row = new RsbItem(new DataMap(), true);
                flatten(row, "", item);
                if (requestParams.get("elementmap:path") != null)
                    row.put(requestParams.get("elementmap:name"), value(((Map) entity).get(requestParams.get("elementmap:path").replace("json/", ""))));
                // A path column bound in the WHERE clause, such as a group id, is filled from the
                // statement when the answer lacks it.
                for (String column : queryBuilder.pathColumns) {
                    String v = ColumnMapper.lookupValue(query.getStatement().getWhere(), column);
                    if (v != null && row.get(column) == null)
                        row.put(column, v);
                }
                // Each row of the page carries the next link, which request reads back as
                // rows@next to fetch the following page.
                if (next != null)
                    row.put("rows@next", next);
                processEntry(row);
            }
        }
    }

    // The JSON body of an INSERT or UPDATE, written by ODataJsonWriter: the statement's values, nested by their
    // columns' OData paths (other:internalname), a top-level value typed by its column's Edm type.
    private String body(NativeQuery query) throws EngineException {
        Map<String, Object> entity = new LinkedHashMap<String, Object>();
        ODataJsonWriter writer = new ODataJsonWriter();
        RecordSource statement = query.getStatement();
        // Takes the statement's SET values when it has them, else its column list.
        for (Object o : statement.getFields() != null ? statement.getFields() : statement.getColumns()) {
            ColumnSet c = (ColumnSet) o;
            ColumnInfo column = queryBuilder.tableDefinition.getColumn(c.getName());
            String path = column == null ? null : column.getAttribute("other:internalname");
            // Columns with no OData path or no value are left out of the body.
            if (path == null || c.getExpression() == null)
                continue;
            // A path from/emailAddress/address nests as {from:{emailAddress:{address:v}}}. An
            // intermediate key holding a non-map value is replaced by a map.
            String[] parts = path.split("/");
            Map<String, Object> at = entity;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(at.get(parts[i]) instanceof Map))
                    at.put(parts[i], new LinkedHashMap<String, Object>());
                at = (Map<String, Object>) at.get(parts[i]);
            }
            at.put(parts[parts.length - 1], ColumnMapper.constantText(c.getExpression(), column));
            // A top-level key is typed json when it holds a nested object or a null value, else by
            // its column's data source type.
            writer.columnMap.put(parts[0], parts.length > 1 || at.get(parts[0]) == null ? "json" : column.getAttribute("other:datasourcedatatype"));
        }
        DataMap row = new DataMap();
        for (Map.Entry<String, Object> e : entity.entrySet())
            row.put(e.getKey(), e.getValue() instanceof Map || e.getValue() == null ? json(e.getValue()) : (String) e.getValue());
        writer.writeEntry(((ConnectionContext) actionContext).getCommand(), row);
        return writer.output.toString();
    }

    // The options of a query: $select, and for a collection $filter, $orderby, $top and $expand.
    private String options(NativeQuery query, String table, String url) throws EngineException {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (ColumnInfo c : queryBuilder.tableDefinition.getColumns())
            columns.add(c);
        StringBuilder out = new StringBuilder();
        // $select lists every column of the table definition, not only those the query asks for.
        option(out, "$select", buildSelectClause(table, columns, true, false));
        option(out, "$expand", requestParams.get("expand"));
        // A Singleton gets only $select and $expand.
        if ("Singleton".equals(entitySet))
            return out.toString();
        QueryBody where;
        try {
            where = (QueryBody) NativeQuery.parse("SELECT * FROM [" + table + "]").getStatement();
        } catch (Exception e) {
            throw ExceptionFactory.create(e);
        }
        where.setWhere(withoutPath(query.getStatement().getWhere(), url.split("\\?")[0] + "/"));
        StringBuilder filter = new StringBuilder();
        // Only the conditions the translator delegates become $filter, joined with and; the others
        // are not sent.
        for (SqlExpression c : new ExchangeQueryTranslator().translate(where, new TableInfo(queryBuilder.tableDefinition.getColumns())).delegated)
            queryBuilder.appendFilter(filter, new StringBuilder(filter.length() > 0 ? " and " : ""), (DataSource) c, false, null, table);
        option(out, "$filter", filter.toString());
        StringBuilder order = new StringBuilder();
        // Ordering is all or nothing: one sort key whose column is unknown or lacks
        // supportsorderby clears $orderby entirely. ORDER BY Subject DESC, Start gives subject
        // desc,start when those are the internal names.
        if (query.getStatement() instanceof QueryBody && ((QueryBody) query.getStatement()).getSortKeys() != null)
            for (SortKey key : ((QueryBody) query.getStatement()).getSortKeys()) {
                ColumnInfo c = queryBuilder.tableDefinition.getColumn(key.getFieldName());
                if (c == null || !"true".equals(c.getAttribute("other:supportsorderby"))) {
                    order.setLength(0);
                    break;
                }
                order.append(order.length() > 0 ? "," : "").append(c.getAttribute("other:internalname"))
                        .append(key.getDirection() == SortDirection.Desc ? " desc" : "");
            }
        option(out, "$orderby", order.toString());
        // An explicit top parameter wins over the page size.
        option(out, "$top", requestParams.get("top") != null ? requestParams.get("top") : pagingEnabled && pageSize > 0 ? "" + pageSize : null);
        return out.toString();
    }

    private static void option(StringBuilder out, String name, String value) {
        // Empty and null values are skipped, and only the value is URL-encoded, not the name.
        if (!OsUtils.isNullOrEmpty(value))
            out.append(out.length() > 0 ? "&" : "").append(name).append('=').append(StringUtil.urlEncode(value));
    }

    // The AND of the conjuncts that are not column = value of a value the request's path holds, as groups/{GroupId}/.
    private static ExpressionNode withoutPath(ExpressionNode where, String path) {
        // Only AND nodes are walked; an OR or NOT node is kept whole, even if it tests path
        // columns.
        if (where instanceof BinaryNode && ((BinaryNode) where).getOperator() == LogicalOperator.And) {
            ExpressionNode l = withoutPath(((BinaryNode) where).getLeft(), path), r = withoutPath(((BinaryNode) where).getRight(), path);
            // A dropped side leaves the other; if both sides drop, the result is null, meaning no
            // WHERE.
            return l == null ? r : r == null ? l : new BinaryNode(l, LogicalOperator.And, r);
        }
        String value = where instanceof ComparisonNode && ((ComparisonNode) where).getLeft() instanceof ColumnExpression
                ? ColumnMapper.lookupValue(where, ((ColumnExpression) ((ComparisonNode) where).getLeft()).getName()) : null;
        // GroupId = 'g1' with the path groups/g1/events/ finds /g1/ and is dropped, while Subject
        // = 'x' stays. The value is URL-encoded first so that it matches the URL's form.
        return value != null && path.contains("/" + StringUtil.urlEncode(value) + "/") ? null : where;
    }

    private static void flatten(RsbItem row, String prefix, Object value) throws EngineException {
        if (value instanceof Map) {
            for (Map.Entry e : ((Map<?, ?>) value).entrySet())
                if (!((String) e.getKey()).startsWith("@"))
                    flatten(row, prefix + ((String) e.getKey()).toLowerCase() + (e.getValue() instanceof Map ? "_" : ""), e.getValue());
        } else if (value != null) {
            row.put(prefix, value(value));
        }
    }

    // A value as the text of a column: a list of values joined by ",", a list of objects as JSON.
    private static String value(Object v) {
        if (v instanceof List) {
            StringBuilder out = new StringBuilder();
            boolean objects = false;
            for (Object o : (List<?>) v) {
                // A list with any object in it is wrapped in brackets, with each object as JSON
                // and the rest as plain text: [1,2] gives 1,2 and [{a:1}] gives [{"a":1}].
                objects |= o instanceof Map;
                out.append(out.length() > 0 ? "," : "").append(o instanceof Map ? json(o) : String.valueOf(o));
            }
            return objects ? "[" + out + "]" : out.toString();
        }
        return v == null ? null : String.valueOf(v);
    }

    /** Writes a value as JSON text: maps, lists, strings, numbers, booleans and null. */
    static String json(Object v) {
        try {
            return JSON.writeValueAsString(v);
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /** JSON text as maps, lists, strings, Long, Double, Boolean and null. */
    static Object parse(String text) throws ServiceException {
        try {
            return JSON.readValue(text, Object.class);
        } catch (JsonProcessingException e) {
            // The error quotes at most the first 200 characters of the answer.
            throw new ServiceException("odata:json", "The service's answer is not JSON: " + (text.length() > 200 ? text.substring(0, 200) : text));
        }
    }

    /** Sends the request (SoapClient); the answer's body, or the service's error JSON as "[code] message". */
    static String send(HttpRequest http, String method, String url, String body) throws ServiceException {
        http.setUrl(url);
        http.setContentType("application/json");
        // PATCH goes out as POST, with an X-HTTP-Method-Override header naming PATCH.
        if (method.equals("PATCH"))
            http.addHeader("X-HTTP-Method-Override=PATCH");
        SoapRequest request = new SoapRequest(http);
        request.setBody(body);
        try {
            return new SoapClient().send(request, method.equals("PATCH") ? "POST" : method);
        } catch (ServiceException e) {
            Object error = null;
            try {
                // The failure's message is read as the service's JSON. If it is not JSON, not an
                // object, or has no error object, the original exception is rethrown unchanged.
                error = ((Map) parse(e.getMessage())).get("error");
            } catch (RuntimeException | ServiceException notJson) {
                throw e;
            }
            if (!(error instanceof Map))
                throw e;
            // The original failure's code is kept, and an error with code X and message Y becomes
            // [X] Y.
            throw new ServiceException(e.getCode(), "[" + ((Map) error).get("code") + "] " + ((Map) error).get("message"));
        }
    }
}
