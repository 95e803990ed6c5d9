// Part of the stand-in for Exchange's EWS endpoint: HTTP server, Basic or bearer-token auth (SignInStub's tokens), dispatch, FindItem and GetItem.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.w3c.dom.Element;

/** A stand-in for Exchange's EWS endpoint: one in-memory mailbox served over SOAP at /EWS/Exchange.asmx. */
public final class EwsStub {
    static final String PATH = "/EWS/Exchange.asmx";
    private static final int LOG_SIZE = 1000;

    /** Answers one EWS operation: gets the operation element, returns the content of the reply's s:Body. */
    public interface Handler {
        String handle(Element operation) throws EwsXml.Fault;
    }

    private final HttpServer server;
    private final EwsMailbox mailbox;
    private final String user;
    private final String password;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final LinkedList<String> requests = new LinkedList<>();

    private EwsStub(HttpServer server, EwsMailbox mailbox, String user, String password) {
        this.server = server;
        this.mailbox = mailbox;
        this.user = user;
        this.password = password;
        handlers.put("FindItem", this::findItem);
        handlers.put("GetItem", this::getItem);
        EwsItemWrites.register(this, mailbox);
        EwsFolders.register(this, mailbox);
    }

    /** Starts a stand-in on the port (0 picks a free one) serving the mailbox of the data file. */
    public static EwsStub start(int port, Path data, String user, String password) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        EwsStub stub = new EwsStub(http, EwsMailbox.load(data), user, password);
        EwsProcedures.install(stub, stub.mailbox, user, data.resolveSibling("directory.txt"));
        http.createContext("/", stub::exchange);
        http.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = 8181;
        String data = "stubs/mailbox.txt";
        String user = "alice@example.com";
        String password = "secret";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": data = args[i + 1]; break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]
                    + "; use --port n --data file --user u --password p");
            }
        }
        EwsStub stub = start(port, Paths.get(data), user, password);
        System.out.println("EWS stand-in listening on " + stub.getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort() + PATH;
    }

    /** The bodies of the last 1000 authenticated requests, oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void addHandler(String operation, Handler handler) {
        handlers.put(operation, handler);
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            if (!PATH.equalsIgnoreCase(ex.getRequestURI().getPath())) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found: " + ex.getRequestURI().getPath());
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, "text/plain; charset=utf-8", "Method not allowed: " + ex.getRequestMethod());
                return;
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EWS stand-in\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String body = read(ex.getRequestBody());
            synchronized (requests) {
                requests.add(body);
                if (requests.size() > LOG_SIZE) {
                    requests.removeFirst();
                }
            }
            String reply;
            int status = 200;
            try {
                reply = EwsXml.envelope(dispatch(body));
            } catch (EwsXml.Fault f) {
                status = 500;
                reply = EwsXml.fault(f);
            } catch (IllegalArgumentException e) {
                status = 500;
                reply = EwsXml.fault(EwsXml.Fault.schema(String.valueOf(e.getMessage())));
            } catch (RuntimeException e) {
                status = 500;
                reply = EwsXml.fault(new EwsXml.Fault("ErrorInternalServerError", "An internal server error occurred: " + e));
            }
            send(ex, status, "text/xml; charset=utf-8", reply);
        } finally {
            ex.close();
        }
    }

    private boolean authorized(String header) {
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return user.equalsIgnoreCase(SignInStub.check(header.substring(7).trim(), "access"));
        }
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon > 0 && pair.substring(0, colon).equalsIgnoreCase(user) && pair.substring(colon + 1).equals(password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String dispatch(String body) throws EwsXml.Fault {
        Element env = EwsXml.parse(body).getDocumentElement();
        Element op = EwsXml.name(env).equals("Envelope") ? EwsXml.child(EwsXml.child(env, "Body"), null) : null;
        if (op == null) {
            throw EwsXml.Fault.schema("The request has no soap:Envelope/soap:Body with an operation.");
        }
        Handler h = handlers.get(EwsXml.name(op));
        if (h == null) {
            throw EwsXml.Fault.schema("The element '" + EwsXml.name(op) + "' is not a known operation.");
        }
        for (String tag : new String[] {"FieldURI", "IndexedFieldURI"}) {
            for (int i = 0; i < op.getElementsByTagNameNS("*", tag).getLength(); i++) {
                EwsMailbox.field(((Element) op.getElementsByTagNameNS("*", tag).item(i)).getAttribute("FieldURI"));
            }
        }
        synchronized (mailbox) {
            return h.handle(op);
        }
    }

    private static List<EwsMailbox.Prop> shape(Element op, boolean withBody) throws EwsXml.Fault {
        Element shape = EwsXml.child(op, "ItemShape");
        List<EwsMailbox.Prop> props = new ArrayList<>();
        String base = EwsXml.text(EwsXml.child(shape, "BaseShape"));
        // The Default base shape returns the same properties as AllProperties here, whereas
        // Exchange returns a smaller set of properties for Default than for AllProperties.
        if ("AllProperties".equalsIgnoreCase(base) || "Default".equalsIgnoreCase(base)) {
            for (EwsMailbox.Field f : EwsMailbox.FIELDS.values()) {
                if (withBody || !f.element.equals("Body")) {
                    props.add(new EwsMailbox.Prop(f, null));
                }
            }
        }
        for (Element p : EwsXml.children(EwsXml.child(shape, "AdditionalProperties"), null)) {
            EwsMailbox.Prop prop = EwsRestriction.fieldProp(p);
            if (prop == null) {
                // An ExtendedFieldURI is refused with ErrorInvalidPropertyRequest, as is any child
                // other than FieldURI or IndexedFieldURI, whereas Exchange accepts
                // ExtendedFieldURI in AdditionalProperties.
                throw new EwsXml.Fault("ErrorInvalidPropertyRequest", "The property " + EwsXml.name(p) + " is not supported by the stand-in.");
            }
            props.add(prop);
        }
        return props;
    }

    private String findItem(Element op) throws EwsXml.Fault {
        List<EwsMailbox.Prop> props = shape(op, false);
        Set<String> folders = new LinkedHashSet<>();
        for (Element f : EwsXml.children(EwsXml.child(op, "ParentFolderIds"), null)) {
            String id = f.getAttribute("Id").toLowerCase(Locale.ROOT);
            if (!mailbox.hasFolder(id)) {
                return findError(EwsXml.name(f).equals("FolderId") ? "ErrorInvalidIdMalformed" : "ErrorFolderNotFound",
                    EwsXml.name(f).equals("FolderId") ? "Id is malformed." : "The specified folder could not be found in the store.");
            }
            folders.add(id);
        }
        if (folders.isEmpty()) {
            throw EwsXml.Fault.schema("The element 'FindItem' needs ParentFolderIds with a folder id.");
        }
        List<EwsMailbox.Item> items = mailbox.items(folders);
        Element cal = EwsXml.child(op, "CalendarView");
        if (cal != null) {
            items = mailbox.calendarView(items, EwsRestriction.instant(cal.getAttribute("StartDate")),
                EwsRestriction.instant(cal.getAttribute("EndDate")));
        }
        if (EwsXml.child(op, "Restriction") != null) {
            items = EwsRestriction.filter(items, EwsXml.child(op, "Restriction"));
        }
        if (EwsXml.child(op, "SortOrder") != null) {
            EwsRestriction.sort(items, EwsXml.child(op, "SortOrder"));
        } else if (cal != null) {
            EwsRestriction.sort(items, Collections.singletonList(new EwsMailbox.Prop(EwsMailbox.field("calendar:Start"), null)),
                Collections.singletonList(false));
        } else if (items.stream().allMatch(it -> it.cls.equals("Message"))) {
            EwsRestriction.sort(items, Collections.singletonList(new EwsMailbox.Prop(EwsMailbox.field("item:DateTimeReceived"), null)),
                Collections.singletonList(true));
        }
        int total = items.size();
        String attrs;
        if (cal != null) {
            if (cal.hasAttribute("MaxEntriesReturned") && total > Integer.parseInt(cal.getAttribute("MaxEntriesReturned"))) {
                return findError("ErrorExceededFindCountLimit", "You have exceeded the maximum number of objects that can be"
                    + " returned for the find operation. Use paging to reduce the result size and try your request again.");
            }
            attrs = " TotalItemsInView=\"" + total + "\" IncludesLastItemInRange=\"true\"";
        } else {
            Element view = EwsXml.child(op, "IndexedPageItemView");
            int offset = 0;
            int max = Integer.MAX_VALUE;
            if (view != null) {
                if ("End".equalsIgnoreCase(view.getAttribute("BasePoint"))) {
                    // Paging from BasePoint End is refused with a schema fault, whereas Exchange
                    // accepts End and counts the offset back from the end of the view.
                    throw EwsXml.Fault.schema("BasePoint End is not supported by the stand-in.");
                }
                offset = view.hasAttribute("Offset") ? Integer.parseInt(view.getAttribute("Offset")) : 0;
                max = view.hasAttribute("MaxEntriesReturned") ? Integer.parseInt(view.getAttribute("MaxEntriesReturned")) : max;
            }
            items = items.subList(Math.min(offset, total), (int) Math.min((long) offset + max, total));
            attrs = " IndexedPagingOffset=\"" + (offset + items.size()) + "\" TotalItemsInView=\"" + total
                + "\" IncludesLastItemInRange=\"" + (offset + items.size() >= total) + "\"";
        }
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("FindItem"));
        out.append("<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>")
            .append("<m:RootFolder").append(attrs).append("><t:Items>");
        for (EwsMailbox.Item it : items) {
            EwsMailbox.writeItem(it, props, null, false, out);
        }
        return out.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>").append(EwsXml.responseClose("FindItem")).toString();
    }

    private static String findError(String code, String text) {
        return EwsXml.responseOpen("FindItem") + EwsXml.errorMessage("FindItem", code, text, "") + EwsXml.responseClose("FindItem");
    }

    private String getItem(Element op) throws EwsXml.Fault {
        List<EwsMailbox.Prop> props = shape(op, true);
        Element shape = EwsXml.child(op, "ItemShape");
        String bodyType = EwsXml.text(EwsXml.child(shape, "BodyType"));
        boolean mime = "true".equalsIgnoreCase(EwsXml.text(EwsXml.child(shape, "IncludeMimeContent")));
        List<Element> ids = EwsXml.children(EwsXml.child(op, "ItemIds"), null);
        if (ids.isEmpty()) {
            throw EwsXml.Fault.schema("The element 'GetItem' needs ItemIds with an ItemId.");
        }
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("GetItem"));
        for (Element idEl : ids) {
            String id = idEl.getAttribute("Id");
            EwsMailbox.Item it = id.trim().isEmpty() ? null : mailbox.find(id);
            if (id.trim().isEmpty()) {
                out.append(EwsXml.errorMessage("GetItem", "ErrorInvalidIdMalformed", "Id is malformed.", "<m:Items/>"));
            } else if (it == null) {
                out.append(EwsXml.errorMessage("GetItem", "ErrorItemNotFound",
                    "The specified object was not found in the store.", "<m:Items/>"));
            } else {
                out.append("<m:GetItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items>");
                EwsMailbox.writeItem(it, props, bodyType == null ? "Best" : bodyType, mime, out);
                out.append("</m:Items></m:GetItemResponseMessage>");
            }
        }
        return out.append(EwsXml.responseClose("GetItem")).toString();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
