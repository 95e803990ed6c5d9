// Stand-in for the Microsoft Graph v1.0 REST endpoint (Schema=MSGraph). JDK only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A stand-in for Microsoft Graph: the users, groups and mail, calendar and contact items of a JSON data file, kept in
 * memory and served under /v1.0/ as Graph does: collections with $filter (eq, ne, gt, ge, lt, le, startswith, and,
 * or), $select, $orderby, $top, $skip, $count, @odata.nextLink pages of at most
 * the page size; entities by id; POST, PATCH (also as POST with X-HTTP-Method-Override) and DELETE; $metadata, the CSDL of the types the data holds; errors as
 * Graph's error JSON. Every request must carry "Authorization: Bearer &lt;token&gt;", the token given at the start or
 * an access token of SignInStub for the first user.
 */
public final class GraphStub {
    static final String ROOT = "/v1.0/";
    // type, navigation property, target type ("*" marks a collection); other object values are complex properties.
    private static final String[][] NAV = {
        {"user", "messages", "message*"}, {"user", "events", "event*"}, {"user", "calendarView", "event*"},
        {"user", "contacts", "contact*"}, {"user", "mailFolders", "mailFolder*"}, {"user", "calendars", "calendar*"},
        {"user", "calendarGroups", "calendarGroup*"}, {"user", "memberOf", "group*"},
        {"group", "members", "user*"}, {"group", "events", "event*"}, {"group", "calendar", "calendar"},
        {"group", "calendarView", "event*"}, {"mailFolder", "childFolders", "mailFolder*"},
        {"mailFolder", "messages", "message*"}, {"message", "attachments", "attachment*"},
        {"event", "attachments", "attachment*"},
        {"event", "instances", "event*"}, {"event", "calendar", "calendar"}, {"calendar", "events", "event*"},
        {"calendar", "calendarView", "event*"}, {"calendarGroup", "calendars", "calendar*"}};

    private final HttpServer server;
    private final Map<String, Object> data;
    private final String token;
    private final int pageSize;
    private final List<String> requests = new ArrayList<>();
    private boolean echo;
    private int lastId;

    private GraphStub(HttpServer server, Map<String, Object> data, String token, int pageSize) {
        this.server = server;
        this.data = data;
        this.token = token;
        this.pageSize = pageSize;
    }

    /** Starts a stand-in on the port (0 picks a free one); the first user of the data is "me". */
    @SuppressWarnings("unchecked")
    public static GraphStub start(int port, Path file, String token, int pageSize) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Object data = new Json(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).value();
        GraphStub stub = new GraphStub(http, (Map<String, Object>) data, token, pageSize);
        http.createContext("/", stub::exchange);
        http.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = 8183, pageSize = 5;
        String data = "stubs/graph.json", token = "secret-token";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": data = args[i + 1]; break;
                case "--token": token = args[i + 1]; break;
                case "--pagesize": pageSize = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]
                    + "; use --port n --data file --token t --pagesize n");
            }
        }
        GraphStub stub = start(port, Paths.get(data), token, pageSize);
        stub.echo = true;
        System.out.println("Graph stand-in listening on " + stub.getUrl());
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + ROOT;
    }

    /** The method and URL of each authorized request, oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private synchronized void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            Object me = obj(list(data.get("users")).get(0)).get("userPrincipalName");
            if (!("Bearer " + token).equals(auth) && !(auth.startsWith("Bearer ") && String.valueOf(me).equalsIgnoreCase(SignInStub.check(auth.substring(7), "access"))))
                throw new Failure(401, "InvalidAuthenticationToken", "Access token validation failure.");
            String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod(), raw = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + ex.getRequestURI());
            if (echo)
                System.out.println(method + " " + decode(ex.getRequestURI().toString()));
            Map<String, String> q = new LinkedHashMap<>();
            for (String p : raw == null ? new String[0] : raw.split("&"))
                if (p.indexOf('=') > 0)
                    q.put(decode(p.substring(0, p.indexOf('='))).toLowerCase(), decode(p.substring(p.indexOf('=') + 1)));
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(ROOT))
                throw new Failure(404, "BadRequest", "Unsupported version: " + path);
            if (path.equals(ROOT + "$metadata")) {
                send(ex, 200, "application/xml", metadata());
                return;
            }
            Node n = resolve(path.substring(ROOT.length()).split("/"), q);
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (method.equals("GET")) {
                reply = n.list != null ? page(n, q, ex.getRequestURI().toString()) : shape(n.entity, q, n.type);
            } else if (method.equals("POST") && n.list != null && n.target != null) {
                Map<String, Object> item = obj(new Json(body).value());
                // New ids are the type, a dash and a counter shared by all types, such as
                // "event-7". Graph gives long opaque ids instead.
                item.put("id", n.type + "-" + ++lastId);
                if (n.type.equals("message") && !list(data.get("users")).contains(n.owner))
                    item.put("parentFolderId", n.owner.get("id"));
                n.target.add(item);
                status = 201;
                reply = shape(item, q, n.type);
            } else if (method.equals("PATCH") && n.entity != null) {
                n.entity.putAll(obj(new Json(body).value()));
                reply = shape(n.entity, q, n.type);
            } else if (method.equals("DELETE") && n.entity != null) {
                remove(data, n.entity);
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            } else {
                throw new Failure(405, "BadRequest", "The method " + method + " is not allowed here.");
            }
        } catch (Failure f) {
            status = f.status;
            reply = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = error("BadRequest", String.valueOf(e.getMessage()));
        }
        send(ex, status, "application/json", Json.write(reply));
    }

    /**
     * Graph's error object also holds an innerError with the request id and date; here it has only
     * code and message.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> e = new LinkedHashMap<>(), m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        e.put("error", m);
        return e;
    }

    /** Where a path leads: a collection (list, with the list a POST adds to) or an entity of a type. */
    static final class Node {
        List<Object> list, target;
        Map<String, Object> entity, owner;
        String type;
    }

    private Node resolve(String[] segments, Map<String, String> q) {
        Node n = new Node();
        List<Object> users = list(data.get("users"));
        for (String seg : segments) {
            if (seg.isEmpty())
                continue;
            if (n.type == null) {
                n.type = seg.equals("groups") ? "group" : "user";
                if (seg.equals("me"))
                    n.entity = obj(users.get(0));
                else if (seg.equals("users") || seg.equals("groups"))
                    n.list = n.target = list(data.get(seg));
                else
                    throw new Failure(400, "BadRequest", "Resource not found for the segment '" + seg + "'.");
            } else if (n.list != null) {
                Map<String, Object> found = null;
                List<Object> pool = new ArrayList<>(n.list);
                for (int i = 0; i < pool.size(); i++)
                    pool.addAll(list(obj(pool.get(i)).get("childFolders")));
                for (Object o : pool)
                    if (seg.equals(obj(o).get("id")) || seg.equalsIgnoreCase(String.valueOf(obj(o).get("userPrincipalName"))))
                        found = obj(o);
                if (found == null && (n.type.equals("user") || n.type.equals("group")))
                    throw new Failure(404, "Request_ResourceNotFound",
                        "Resource '" + seg + "' does not exist or one of its queried reference-property objects are not present.");
                if (found == null)
                    throw new Failure(404, "ErrorItemNotFound", "The specified object was not found in the store.");
                n.entity = found;
                n.list = n.target = null;
            } else {
                String nav = null, target = null;
                for (String[] e : NAV)
                    if (e[0].equals(n.type) && e[1].equalsIgnoreCase(seg)) {
                        nav = e[1];
                        target = e[2];
                    }
                if (nav == null)
                    throw new Failure(400, "BadRequest", "Resource not found for the segment '" + seg + "'.");
                Map<String, Object> owner = n.entity;
                n.owner = owner;
                n.type = target.replace("*", "");
                n.entity = null;
                n.target = null;
                if (nav.equals("members")) {
                    n.list = new ArrayList<>();
                    for (Object u : users)
                        if (list(owner.get("members")).contains(obj(u).get("id")))
                            n.list.add(u);
                } else if (nav.equals("memberOf")) {
                    n.list = new ArrayList<>();
                    for (Object g : list(data.get("groups")))
                        if (list(obj(g).get("members")).contains(owner.get("id")))
                            n.list.add(g);
                } else if (nav.equals("calendarView")) {
                    n.list = new ArrayList<>();
                    // A missing startDateTime or endDateTime is not rejected here; day(null) turns
                    // it into the text "null", which still takes part in the comparisons. Graph
                    // answers a calendarView request without both parameters with a 400 error.
                    String from = day(q.get("startdatetime")), to = day(q.get("enddatetime"));
                    for (Object e : items(owner, "events", new ArrayList<>()))
                        if (compare(day(path(e, "start/dateTime")), to) < 0 && compare(day(path(e, "end/dateTime")), from) > 0)
                            n.list.add(e);
                } else if (!target.endsWith("*")) {
                    n.entity = obj(owner.get(nav));
                } else {
                    List<Map<String, Object>> owners = new ArrayList<>();
                    n.list = items(owner, nav, owners);
                    for (Map<String, Object> o : owners)
                        if (n.target == null || "Drafts".equals(o.get("displayName"))) {
                            n.target = list(o.get(nav));
                            n.owner = o;
                        }
                }
                if (n.entity == null && n.list == null)
                    throw new Failure(404, "ErrorItemNotFound", "The specified object was not found in the store.");
            }
        }
        return n;
    }

    // The items of the owner's navigation property: its own list, else those held by the objects nested in it, as a
    // user's messages are held by its folders. Owners gets the objects that hold them.
    private static List<Object> items(Map<String, Object> owner, String nav, List<Map<String, Object>> owners) {
        List<Object> all = new ArrayList<>();
        if (owner.get(nav) instanceof List) {
            owners.add(owner);
            all.addAll(list(owner.get(nav)));
        }
        for (Object v : owner.values())
            if (v instanceof List && v != owner.get(nav))
                for (Object x : list(v))
                    if (x instanceof Map)
                        all.addAll(items(obj(x), nav, owners));
        return all;
    }

    private static boolean remove(Object tree, Object item) {
        if (tree instanceof List) {
            for (int i = 0; i < list(tree).size(); i++)
                if (list(tree).get(i) == item) {
                    list(tree).remove(i);
                    return true;
                }
            for (Object x : list(tree))
                if (remove(x, item))
                    return true;
        } else if (tree instanceof Map) {
            for (Object x : obj(tree).values())
                if (remove(x, item))
                    return true;
        }
        return false;
    }

    private Map<String, Object> page(Node n, Map<String, String> q, String uri) {
        List<Object> rows = new ArrayList<>();
        Predicate<Object> filter = q.containsKey("$filter") ? new Filter(q.get("$filter")).parse() : o -> true;
        for (Object o : n.list)
            if (filter.test(o))
                rows.add(o);
        if (q.containsKey("$orderby")) {
            Comparator<Object> order = null;
            for (String key : q.get("$orderby").split(",")) {
                String[] k = key.trim().split("\\s+");
                Comparator<Object> c = (a, b) -> compare(path(a, k[0]), path(b, k[0]));
                c = k.length > 1 && k[1].equalsIgnoreCase("desc") ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        int skip = Integer.parseInt(q.getOrDefault("$skip", "0"));
        // $top is capped at the page size. For example, with a page size of 5 and $top=20, five
        // rows come back and a nextLink follows. Graph honours larger $top values up to its own
        // per-resource maximum.
        int size = Math.min(pageSize, Integer.parseInt(q.getOrDefault("$top", "" + pageSize)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("@odata.context", getUrl() + "$metadata#" + n.type);
        // $count is honoured for users and groups without any ConsistencyLevel header. Graph
        // requires "ConsistencyLevel: eventual" for $count on directory objects.
        if ("true".equals(q.get("$count")))
            out.put("@odata.count", rows.size());
        List<Object> value = new ArrayList<>();
        for (int i = skip; i < Math.min(rows.size(), skip + size); i++)
            value.add(shape(obj(rows.get(i)), q, n.type));
        out.put("value", value);
        if (skip + size < rows.size())
            out.put("@odata.nextLink", "http://localhost:" + server.getAddress().getPort()
                + uri.replaceAll("[?&]\\$skip=\\d+", "") + (uri.contains("?") ? "&" : "?") + "$skip=" + (skip + size));
        return out;
    }

    // The entity as Graph returns it: no navigation properties, only the $select'ed properties and id.
    private static Map<String, Object> shape(Map<String, Object> item, Map<String, String> q, String type) {
        Map<String, Object> out = new LinkedHashMap<>();
        Set<String> select = new LinkedHashSet<>();
        for (String s : q.getOrDefault("$select", "").split(","))
            if (!s.trim().isEmpty())
                select.add(s.trim().toLowerCase());
        for (Map.Entry<String, Object> e : item.entrySet())
            if (!e.getKey().startsWith("_") && target(type, e.getKey()) == null
                    && (select.isEmpty() || select.contains(e.getKey().toLowerCase()) || e.getKey().equals("id")))
                out.put(e.getKey(), e.getValue());
        return out;
    }

    private static String target(String type, String nav) {
        for (String[] e : NAV)
            if (e[0].equals(type) && e[1].equals(nav))
                return e[2].replace("*", "");
        return null;
    }

    /** The CSDL of the entity types of the data and of the complex types their values hold. */
    private String metadata() {
        Map<String, Map<String, String>> types = new LinkedHashMap<>();
        Set<String> entities = new LinkedHashSet<>();
        for (String root : new String[] {"users", "groups"})
            for (Object o : list(data.get(root)))
                scan(obj(o), root.equals("users") ? "user" : "group", types, entities);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><edmx:Edmx Version=\"4.0\" "
            + "xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
            + "<Schema Namespace=\"microsoft.graph\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">");
        for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
            boolean entity = entities.contains(t.getKey());
            x.append(entity ? "<EntityType Name=\"" + t.getKey() + "\"><Key><PropertyRef Name=\"id\"/></Key>"
                : "<ComplexType Name=\"" + t.getKey() + "\">");
            for (Map.Entry<String, String> p : t.getValue().entrySet())
                x.append("<Property Name=\"").append(p.getKey()).append("\" Type=\"")
                    .append(p.getValue() == null ? "Edm.String" : p.getValue()).append("\"/>");
            for (String[] e : NAV)
                if (entity && e[0].equals(t.getKey()))
                    x.append("<NavigationProperty Name=\"").append(e[1]).append("\" Type=\"")
                        .append(e[2].endsWith("*") ? "Collection(microsoft.graph." + e[2].replace("*", "") + ")" : "microsoft.graph." + e[2])
                        .append("\"/>");
            x.append(entity ? "</EntityType>" : "</ComplexType>");
        }
        return x.append("</Schema></edmx:DataServices></edmx:Edmx>").toString();
    }

    private static void scan(Map<String, Object> item, String type, Map<String, Map<String, String>> types, Set<String> entities) {
        if (entities != null)
            entities.add(type);
        Map<String, String> props = types.computeIfAbsent(type, t -> new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : item.entrySet()) {
            String nav = entities == null ? null : target(type, e.getKey());
            if (nav != null) {
                for (Object o : e.getValue() instanceof List ? list(e.getValue()) : java.util.Collections.singletonList(e.getValue()))
                    if (o instanceof Map)
                        scan(obj(o), nav, types, entities);
            } else if (!e.getKey().startsWith("_") && props.get(e.getKey()) == null) {
                props.put(e.getKey(), edm(e.getValue(), type + "_" + e.getKey(), types));
            }
        }
    }

    private static String edm(Object v, String complex, Map<String, Map<String, String>> types) {
        if (v instanceof Map) {
            scan(obj(v), complex, types, null);
            return "microsoft.graph." + complex;
        }
        if (v instanceof List)
            return "Collection(" + (list(v).isEmpty() ? "Edm.String" : edm(list(v).get(0), complex, types)) + ")";
        if (v instanceof Boolean)
            return "Edm.Boolean";
        // Every JSON integer is declared Edm.Int32, even values beyond its range.
        if (v instanceof Long)
            return "Edm.Int32";
        if (v instanceof Double)
            return "Edm.Double";
        return v == null ? null : String.valueOf(v).matches("\\d{4}-\\d\\d-\\d\\dT.*Z") ? "Edm.DateTimeOffset" : "Edm.String";
    }

    /** An OData $filter as a test of items. */
    static final class Filter {
        private final List<String> tokens = new ArrayList<>();
        private int at;

        Filter(String text) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*('(?:[^']|'')*'|[(),]|[^\\s(),]+)").matcher(text);
            while (m.find())
                tokens.add(m.group(1));
        }

        Predicate<Object> parse() {
            Predicate<Object> p = or();
            if (at < tokens.size())
                throw new Failure(400, "BadRequest", "Invalid filter clause: unexpected " + tokens.get(at));
            return p;
        }

        private String next() {
            if (at >= tokens.size())
                throw new Failure(400, "BadRequest", "Invalid filter clause: unexpected end.");
            return tokens.get(at++);
        }

        private boolean peek(String word) {
            return at < tokens.size() && tokens.get(at).equalsIgnoreCase(word);
        }

        private Predicate<Object> or() {
            Predicate<Object> p = and();
            while (peek("or")) {
                at++;
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Object> and() {
            Predicate<Object> p = unary();
            while (peek("and")) {
                at++;
                p = p.and(unary());
            }
            return p;
        }

        private Predicate<Object> unary() {
            if (peek("(")) {
                at++;
                Predicate<Object> p = or();
                expect(")");
                return p;
            }
            String first = next();
            if (first.equalsIgnoreCase("startswith")) {
                expect("(");
                String prop = next();
                expect(",");
                String prefix = String.valueOf(literal(next())).toLowerCase();
                expect(")");
                return o -> path(o, prop) != null && String.valueOf(path(o, prop)).toLowerCase().startsWith(prefix);
            }
            String op = next().toLowerCase();
            Object value = literal(next());
            switch (op) {
                case "eq": return o -> compare(path(o, first), value) == 0;
                case "ne": return o -> compare(path(o, first), value) != 0;
                case "gt": return o -> path(o, first) != null && compare(path(o, first), value) > 0;
                case "ge": return o -> path(o, first) != null && compare(path(o, first), value) >= 0;
                case "lt": return o -> path(o, first) != null && compare(path(o, first), value) < 0;
                case "le": return o -> path(o, first) != null && compare(path(o, first), value) <= 0;
                default: throw new Failure(400, "BadRequest", "Invalid filter clause: unknown operator " + op);
            }
        }

        private void expect(String token) {
            if (!next().equals(token))
                throw new Failure(400, "BadRequest", "Invalid filter clause: " + token + " expected.");
        }

        private static Object literal(String t) {
            if (t.startsWith("'"))
                return t.substring(1, t.length() - 1).replace("''", "'");
            if (t.equals("null"))
                return null;
            if (t.equals("true") || t.equals("false"))
                return Boolean.valueOf(t);
            return t.matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(t) : t;
        }
    }

    static Object path(Object item, String path) {
        Object v = item;
        for (String p : path.split("/")) {
            Object next = null;
            if (v instanceof Map)
                for (Map.Entry<String, Object> e : obj(v).entrySet())
                    if (e.getKey().equalsIgnoreCase(p))
                        next = e.getValue();
            v = next;
        }
        return v;
    }

    // Numbers as numbers, dates and times as UTC times to the second, text without case; null before any value.
    static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        String x = day(String.valueOf(a)), y = day(String.valueOf(b));
        return x.compareToIgnoreCase(y);
    }

    private static String day(Object time) {
        String s = String.valueOf(time);
        if (!s.matches("\\d{4}-\\d\\d-\\d\\d([T ].*)?"))
            return s;
        return s.length() >= 19 ? s.substring(0, 10) + "T" + s.substring(11, 19) : s.substring(0, 10) + "T00:00:00";
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        if (!(o instanceof Map))
            throw new Failure(400, "BadRequest", "An object was expected.");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** JSON text to maps, lists, strings, Long, Double, Boolean and null, and back. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
            if (i >= s.length())
                throw new Failure(400, "BadRequest", "Invalid JSON: unexpected end.");
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> items = new ArrayList<>();
                while (true) {
                    skip();
                    if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                        i++;
                        return c == '{' ? map : items;
                    }
                    if (c == '{') {
                        String key = (String) value();
                        skip();
                        i++;
                        map.put(key, value());
                    } else {
                        items.add(value());
                    }
                    skip();
                    if (s.charAt(i) == ',')
                        i++;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f'
                            : d == 'u' ? (char) Integer.parseInt(s.substring(i + 1, (i += 4) + 1), 16) : d;
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0)
                i++;
            String t = s.substring(start, i);
            if (t.equals("null"))
                return null;
            if (t.equals("true") || t.equals("false"))
                return Boolean.valueOf(t);
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }

        private void skip() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
        }

        static String write(Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number)
                return String.valueOf(v);
            StringBuilder b = new StringBuilder();
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                    b.append(b.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return b.length() == 0 ? "{}" : b.append('}').toString();
            }
            if (v instanceof List) {
                for (Object o : (List<?>) v)
                    b.append(b.length() == 0 ? "[" : ",").append(write(o));
                return b.length() == 0 ? "[]" : b.append(']').toString();
            }
            b.append('"');
            for (char c : String.valueOf(v).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
    }
}
