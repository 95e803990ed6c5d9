/*
 * Drives the SOAP layer two ways: the response reader turns canned Exchange Web Services replies
 * into rows through mapped element paths, and the client posts to a local HttpServer to show how
 * status codes, headers and bodies come back. Paths in the maps use local names only, so the m:
 * and t: prefixes of the XML never appear in them. The reader either hands committed rows to an
 * ActionContext through a listener, or keeps them for getRows and getRecords when no context is
 * given. Each client test starts its own server on a free port and stops it in finally.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The SOAP client against an in-test HTTP server, and the response reader on the wire contract's replies. */
public class SoapClientTest {
    /**
     * Opens the XML declaration, envelope and body; each reply appends its own element and the
     * closing tags.
     */
    static final String ENV = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
    /**
     * Declares the messages and types prefixes on the response element, so parsing must resolve
     * them while the mapped paths leave them out.
     */
    static final String NS = " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"";
    /**
     * Two messages sit under a root folder whose three attributes belong to no single message. The
     * first subject is padded with spaces and carries escaped &, < and >, and the first message
     * has two recipients and a sender, while the second has neither.
     */
    static final String FIND_OK = ENV + "<m:FindItemResponse" + NS + "><m:ResponseMessages>"
            + "<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
            + "<m:RootFolder IndexedPagingOffset=\"2\" TotalItemsInView=\"12\" IncludesLastItemInRange=\"false\"><t:Items>"
            + "<t:Message><t:ItemId Id=\"AAMk-inbox-0001\" ChangeKey=\"CK-1\"/><t:Subject> Hello &amp; &lt;you&gt; </t:Subject>"
            + "<t:ToRecipients><t:Mailbox><t:EmailAddress>a@example.com</t:EmailAddress></t:Mailbox>"
            + "<t:Mailbox><t:EmailAddress>b@example.com</t:EmailAddress></t:Mailbox></t:ToRecipients>"
            + "<t:From><t:Mailbox><t:Name>Bob</t:Name><t:EmailAddress>bob@example.com</t:EmailAddress></t:Mailbox></t:From></t:Message>"
            + "<t:Message><t:ItemId Id=\"AAMk-inbox-0002\" ChangeKey=\"CK-2\"/><t:Subject>Second</t:Subject></t:Message>"
            + "</t:Items></m:RootFolder></m:FindItemResponseMessage></m:ResponseMessages></m:FindItemResponse></s:Body></s:Envelope>";
    /**
     * A reply with ResponseClass Error, whose text and code sit directly in the response message
     * element, with no items.
     */
    static final String FIND_ERROR = ENV + "<m:FindItemResponse" + NS + "><m:ResponseMessages>"
            + "<m:FindItemResponseMessage ResponseClass=\"Error\"><m:MessageText>Id is malformed.</m:MessageText>"
            + "<m:ResponseCode>ErrorInvalidIdMalformed</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>"
            + "</m:FindItemResponseMessage></m:ResponseMessages></m:FindItemResponse></s:Body></s:Envelope>";
    /**
     * A SOAP fault without an XML declaration; faultcode holds a prefixed value and faultstring
     * has an xml:lang attribute.
     */
    static final String FAULT = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
            + "<faultcode xmlns:a=\"http://schemas.microsoft.com/exchange/services/2006/types\">a:ErrorSchemaValidation</faultcode>"
            + "<faultstring xml:lang=\"en-US\">The request failed schema validation: bad</faultstring></s:Fault></s:Body></s:Envelope>";
    /**
     * The path of the single response message in GET_OK, which most paths below build on.
     */
    static final String MSG = "/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage";
    /**
     * One calendar item whose Body holds unescaped HTML, so p and b parse as child elements, plus
     * an empty Location and two modified occurrences.
     */
    static final String GET_OK = ENV + "<m:GetItemResponse" + NS + "><m:ResponseMessages>"
            + "<m:GetItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items>"
            + "<t:CalendarItem><t:ItemId Id=\"CAL-1\" ChangeKey=\"CK-9\"/><t:Subject>Weekly</t:Subject>"
            + "<t:Body BodyType=\"HTML\"><p>Hi <b>all</b></p></t:Body><t:Location></t:Location>"
            + "<t:ModifiedOccurrences>"
            + "<t:Occurrence><t:ItemId Id=\"OCC-1\"/><t:Start>2024-03-05T10:00:00Z</t:Start><t:End>2024-03-05T11:00:00Z</t:End>"
            + "<t:OriginalStart>2024-03-05T09:00:00Z</t:OriginalStart></t:Occurrence>"
            + "<t:Occurrence><t:ItemId Id=\"OCC-2\"/><t:Start>2024-03-12T10:00:00Z</t:Start><t:End>2024-03-12T11:00:00Z</t:End>"
            + "<t:OriginalStart>2024-03-12T09:00:00Z</t:OriginalStart></t:Occurrence>"
            + "</t:ModifiedOccurrences></t:CalendarItem></m:Items></m:GetItemResponseMessage></m:ResponseMessages>"
            + "</m:GetItemResponse></s:Body></s:Envelope>";

    @Test
    public void findItemRowsAreAutoNamedAndGetTheRootFolderAttributes() throws Exception {
        String root = "/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/RootFolder";
        // Only the root folder attributes are mapped by hand; they sit above the row path, and the
        // assertions show them copied into every row.
        Hashtable map = new Hashtable();
        map.put(root + "@TotalItemsInView", "TotalItemsInView");
        map.put(root + "@IncludesLastItemInRange", "IncludesLastItemInRange");
        map.put(root + "@IndexedPagingOffset", "IndexedPagingOffset");
        TestContext ctx = new TestContext();
        SoapResponseReader reader = new SoapResponseReader(ctx);
        // Skip-empty and trimming are on; trimming turns " Hello & <you> " into "Hello & <you>"
        // once the entities are resolved.
        reader.setSkipEmpty(true);
        reader.setTrimValues(true);
        // With true, each child of a Message row is named on its own: the lower-cased local name,
        // nested names joined by underscores and attributes after an @, such as itemid@id and
        // from_mailbox_emailaddress.
        reader.mapPaths(map, root + "/Items/Message", true);
        final ArrayList<RecordSet> all = new ArrayList<RecordSet>();
        // prepare commits the context's output as a row, so ctx.rows and the records handed to
        // onRecords both reach two.
        reader.setListener(new RowListener() {
            public void prepare(ActionContext c) throws ConnectorException {
                c.commitRow();
            }

            public void onRecords(ArrayList<RecordSet> rows) {
                all.addAll(rows);
            }
        });
        reader.parse(FIND_OK);
        reader.finish();
        assertEquals(2, ctx.rows.size());
        assertEquals(2, all.size());
        RecordItem first = ctx.rows.get(0);
        assertEquals("AAMk-inbox-0001", first.getValue("itemid@id"));
        assertEquals("CK-1", first.getValue("itemid@changekey"));
        assertEquals("Hello & <you>", first.getValue("subject"));
        assertEquals("bob@example.com", first.getValue("from_mailbox_emailaddress"));
        assertEquals("Bob", first.getValue("from_mailbox_name"));
        // Repeated elements stay as several values of one column, in document order.
        assertArrayEquals(new String[] { "a@example.com", "b@example.com" }, first.getValues("torecipients_mailbox_emailaddress"));
        assertEquals("12", first.getValue("TotalItemsInView"));
        assertEquals("false", first.getValue("IncludesLastItemInRange"));
        RecordItem second = ctx.rows.get(1);
        assertEquals("Second", second.getValue("subject"));
        assertEquals("2", second.getValue("IndexedPagingOffset"));
        // The second row has no From, and nothing carries over from the first row, so the column
        // is null.
        assertNull(second.getValue("from_mailbox_emailaddress"));
    }

    @Test
    public void errorReplyAndFaultGiveOneRowWithoutListener() throws Exception {
        String msg = "/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage";
        Hashtable map = new Hashtable();
        map.put(msg + "/ResponseCode", "ResponseCode");
        map.put(msg + "/MessageText", "MessageText");
        // With a null context there is no context to commit to; the reader keeps the rows itself.
        SoapResponseReader reader = new SoapResponseReader(null);
        // An empty root is set before each mapping, because the same reader is reused for a second
        // document.
        reader.setRoot("");
        reader.mapPaths(map, msg, false);
        reader.parse(FIND_ERROR);
        // One row for the one response message, carrying the text and code of the error reply.
        assertEquals(1, reader.getRows().size());
        assertEquals("Id is malformed.", reader.getRows().get(0).getValue("MessageText"));
        assertEquals("ErrorInvalidIdMalformed", reader.getRows().get(0).getValue("ResponseCode"));

        // The old message paths stay in the map but match nothing in FAULT, so the fault row gets
        // only faultcode and faultstring.
        map.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
        map.put("/Envelope/Body/Fault/faultstring", "MessageText");
        reader.setRoot("");
        reader.mapPaths(map, "/Envelope/Body/Fault", false);
        reader.parse(FAULT);
        // Still one row: the rows of the first parse do not pile up into the second.
        assertEquals(1, reader.getRows().size());
        // The faultcode text is taken as written, with its a: prefix kept rather than resolved to
        // a namespace.
        assertEquals("a:ErrorSchemaValidation", reader.getRows().get(0).getValue("ResponseCode"));
        assertTrue(reader.getRows().get(0).getValue("MessageText").startsWith("The request failed schema validation"));
    }

    @Test
    public void rootPathDefaultsToTheParentOfTheMappedPaths() throws Exception {
        Hashtable map = new Hashtable();
        map.put("/Envelope/Body/Fault/faultcode", "code");
        map.put("/Envelope/Body/Fault/faultstring", "text");
        SoapResponseReader reader = new SoapResponseReader(null);
        // Only a column map is set; with no root or row path the row element is the parent of the
        // mapped paths, /Envelope/Body/Fault, giving one record.
        reader.setColumnMap(map);
        reader.parse(FAULT);
        assertEquals(1, reader.getRecords().size());
        assertEquals("a:ErrorSchemaValidation", reader.getRecords().get(0).getValue("code"));
    }

    @Test
    public void occurrencesModeMakesARowPerOccurrenceWithTheMasterId() throws Exception {
        Hashtable map = new Hashtable();
        map.put(MSG + "/Items/CalendarItem/ItemId@Id", "ItemId");
        map.put(MSG + "/Items/CalendarItem/ModifiedOccurrences/Occurrence/ItemId@Id", "OccurrenceId");
        map.put(MSG + "/Items/CalendarItem/ModifiedOccurrences/Occurrence/Start", "Start");
        map.put(MSG + "/Items/CalendarItem/ModifiedOccurrences/Occurrence/OriginalStart", "OriginalStart");
        // Two row paths: the response message as the outer level and each occurrence as the inner
        // level.
        ArrayList paths = new ArrayList();
        paths.add(MSG);
        paths.add(MSG + "/Items/CalendarItem/ModifiedOccurrences/Occurrence");
        SoapResponseReader reader = new SoapResponseReader(null);
        reader.setColumnMap(map);
        // In OCCURRENCES mode a row is made for each inner Occurrence, each carrying the outer
        // ItemId CAL-1; the message gives no row of its own, so there are two rows, not three.
        reader.setOutputMode(OutputMode.OCCURRENCES);
        reader.setRowPaths(paths);
        reader.parse(GET_OK);
        ArrayList<RecordSet> rows = reader.getRecords();
        assertEquals(2, rows.size());
        assertEquals("CAL-1", rows.get(0).getValue("ItemId"));
        assertEquals("OCC-1", rows.get(0).getValue("OccurrenceId"));
        assertEquals("CAL-1", rows.get(1).getValue("ItemId"));
        assertEquals("OCC-2", rows.get(1).getValue("OccurrenceId"));
        // The second row holds the second occurrence's own values, not the first's.
        assertEquals("2024-03-12T09:00:00Z", rows.get(1).getValue("OriginalStart"));
    }

    @Test
    public void itemsModeReadsAggregatesFirstValuesAndSkipsEmpty() throws Exception {
        Hashtable map = new Hashtable();
        map.put(MSG + "/Items/CalendarItem/Subject", "Subject");
        map.put(MSG + "/Items/CalendarItem/Location", "Location");
        map.put(MSG + "/Items/CalendarItem/ModifiedOccurrences/Occurrence/Start", "FirstStart");
        // Aggregate paths keep an element's inner markup as text, so Body comes back as <p>Hi
        // <b>all</b></p> instead of being split into child elements.
        Hashtable aggregates = new Hashtable();
        aggregates.put(MSG + "/Items/CalendarItem/Body", "Body");
        ArrayList paths = new ArrayList();
        paths.add(MSG + "/Items/CalendarItem");
        SoapResponseReader reader = new SoapResponseReader(null);
        reader.setColumnMap(map);
        reader.setAggregateMap(aggregates);
        reader.setRowPaths(paths);
        // Without repeated values a column keeps its first match: of the two occurrence Start
        // values, FirstStart gets 2024-03-05T10:00:00Z.
        reader.setRepeatValues(false);
        // Excluding empty values leaves the empty Location with no value at all, so countOf is 0
        // rather than 1.
        reader.setIncludeEmpty(false);
        reader.parse(GET_OK);
        RecordSet row = reader.getRecords().get(0);
        assertEquals("Weekly", row.getValue("Subject"));
        assertEquals("<p>Hi <b>all</b></p>", row.getValue("Body"));
        assertEquals("2024-03-05T10:00:00Z", row.getValue("FirstStart"));
        assertEquals(0, row.countOf("Location"));
    }

    @Test
    public void getItemHandlerExpandsIndexedEntriesThroughTheCollector() throws Exception {
        // Built inline because the test needs a contact with keyed address entries, and only the
        // Home entry lacks a City.
        String contact = MSG + "/Items/Contact";
        String xml = ENV + "<m:GetItemResponse" + NS + "><m:ResponseMessages><m:GetItemResponseMessage ResponseClass=\"Success\">"
                + "<m:ResponseCode>NoError</m:ResponseCode><m:Items><t:Contact><t:ItemId Id=\"C1\"/><t:PhysicalAddresses>"
                + "<t:Entry Key=\"Business\"><t:Street>1 Main</t:Street><t:City>Town</t:City></t:Entry>"
                + "<t:Entry Key=\"Home\"><t:Street>2 Side</t:Street></t:Entry></t:PhysicalAddresses></t:Contact>"
                + "</m:Items></m:GetItemResponseMessage></m:ResponseMessages></m:GetItemResponse></s:Body></s:Envelope>";
        // The handler is an inner class, so it is created through an operation instance.
        ExchangeGetItemOperation.XmlResponseHandler handler = new ExchangeGetItemOperation().new XmlResponseHandler(null);
        Hashtable map = new Hashtable();
        map.put(contact + "/ItemId@Id", "ItemId");
        // [@Key=...] picks the Entry whose Key attribute equals the value: Business gives the City
        // Town, Home gives the Street 2 Side.
        map.put(contact + "/PhysicalAddresses/Entry[@Key=Business]/City", "BusinessCity");
        map.put(contact + "/PhysicalAddresses/Entry[@Key=Home]/Street", "HomeStreet");
        Hashtable attributePaths = new Hashtable();
        // Entry is registered as an attribute path; the keyed paths above are read with this
        // setting in place.
        attributePaths.put(contact + "/PhysicalAddresses/Entry", "Address");
        ArrayList paths = new ArrayList();
        paths.add(contact);
        handler.setAttributePaths(attributePaths);
        handler.setColumnMap(map);
        handler.setRowPaths(paths);
        handler.parse(xml);
        RecordSet row = handler.getRecords().get(0);
        assertEquals("C1", row.getValue("ItemId"));
        assertEquals("Town", row.getValue("BusinessCity"));
        assertEquals("2 Side", row.getValue("HomeStreet"));
    }

    @Test
    public void malformedXmlIsAnError() {
        SoapResponseReader reader = new SoapResponseReader(null);
        reader.setRoot("/a");
        // The unclosed b makes the document malformed, which the reader reports as
        // ServiceException.
        assertThrows(ServiceException.class, () -> reader.parse("<a><b></a>"));
        // so is a document type declaration, which no EWS reply carries
        assertThrows(ServiceException.class, () -> reader.parse("<!DOCTYPE a><a><b/></a>"));
    }

    @Test
    public void clientPostsWithBasicAuthAndReturnsBodyAndContentType() throws Exception {
        // Slots the server fills: the Authorization header, the Content-Type and the body decoded
        // as UTF-8.
        final String[] seen = new String[3];
        HttpServer server = start(200, "text/xml; charset=utf-8", FIND_OK, seen);
        try {
            SoapRequest req = request(server, "alice@example.com", "secret");
            // Headers are given as name=value text.
            req.getRequest().addHeader("X-Test=1");
            req.getRequest().addHeader("TransferredRequest=On");
            // send returns the raw response text and stores the content type and status on the
            // request.
            assertEquals(FIND_OK, new SoapClient().send(req));
            assertEquals("text/xml; charset=utf-8", req.getContentType());
            assertEquals(200, req.getStatus());
            // The stub never answers 401, so the client sends the Basic credentials with the first
            // request, without being asked.
            assertEquals("Basic YWxpY2VAZXhhbXBsZS5jb206c2VjcmV0", seen[0]);
            assertEquals("text/xml; charset=utf-8", seen[1]);
            // The é arrives intact when read as UTF-8, so the body is sent as UTF-8.
            assertEquals("<x>é</x>", seen[2]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void faultBodyOf500IsReturned() throws Exception {
        // A 500 carrying a SOAP fault is no error for send: the fault body is returned and the
        // status stored as 500.
        HttpServer server = start(500, "text/xml; charset=utf-8", FAULT, null);
        try {
            SoapRequest req = request(server, "alice@example.com", "secret");
            assertEquals(FAULT, new SoapClient().send(req));
            assertEquals(500, req.getStatus());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void otherStatusGivesStatusAndBodyStart() throws Exception {
        // Any other status throws; the message starts with HTTP and the code, and ends with the
        // body text after a colon.
        HttpServer server = start(404, "text/plain", "no such endpoint", null);
        try {
            SoapRequest req = request(server, "alice@example.com", "secret");
            ServiceException e = assertThrows(ServiceException.class, () -> new SoapClient().send(req));
            assertTrue(e.getMessage().startsWith("HTTP 404 "), e.getMessage());
            assertTrue(e.getMessage().endsWith(": no such endpoint"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedConnectionNamesTheServer() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // so a connect there is expected to be refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        TestContext params = new TestContext();
        params.setOutput("server", "http://localhost:" + port + "/EWS/Exchange.asmx");
        SoapRequest req = new SoapRequest(new HttpRequest(params.out, null));
        req.setBody("<x/>");
        ServiceException e = assertThrows(ServiceException.class, () -> new SoapClient().send(req));
        // The message names the server URL, which tells a refused connection apart from an HTTP
        // error.
        assertTrue(e.getMessage().startsWith("Cannot reach the Exchange server at http://localhost:" + port), e.getMessage());
    }

    /**
     * Builds a request whose settings live in a TestContext output record: the server URL on the
     * stub's port, the user and the password. The body holds a non-ASCII character so the encoding
     * can be checked.
     */
    private static SoapRequest request(HttpServer server, String user, String password) {
        TestContext params = new TestContext();
        params.setOutput("server", "http://localhost:" + server.getAddress().getPort() + "/EWS/Exchange.asmx");
        params.setOutput("user", user);
        params.setOutput("password", password);
        HttpRequest http = new HttpRequest(params.out, null);
        http.setContentType("text/xml; charset=utf-8");
        SoapRequest req = new SoapRequest(http);
        req.setBody("<x>é</x>");
        return req;
    }

    private static HttpServer start(int status, String type, String body, String[] seen) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/EWS/Exchange.asmx", ex -> {
            // The request body is read in full before replying; headers and body are recorded only
            // when a seen array is given.
            byte[] in = readAll(ex.getRequestBody());
            if (seen != null) {
                seen[0] = ex.getRequestHeaders().getFirst("Authorization");
                seen[1] = ex.getRequestHeaders().getFirst("Content-Type");
                seen[2] = new String(in, StandardCharsets.UTF_8);
            }
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body and 0 means chunked, so an empty body is sent as -1
            // and any other with its exact length.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    /**
     * Copies the stream until read returns -1; with a non-empty buffer read blocks rather than
     * returning 0, so the > 0 test ends only at end of stream.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /** An ActionContext whose committed rows are kept. */
    static class TestContext implements ActionContext {
        /**
         * One record serves as both parameters and output: getParam, getCount and setOutput all
         * use it, so values set before a run are read back as parameters.
         */
        final RecordItem out = new RsbItem(new DataMap(), true);
        /**
         * Rows kept by commitRow, in commit order.
         */
        final ArrayList<RecordItem> rows = new ArrayList<RecordItem>();

        public String getParam(String name) {
            return out.getItem().getValue(name);
        }

        public String getValueAt(String name, int index) {
            return null;
        }

        public int getCount(String name) {
            return out.getItem().countOf(name);
        }

        public Object getObject(String name) {
            return null;
        }

        public RecordSet getInput() {
            return out;
        }

        public RecordSet createRecord() {
            return new RsbItem(new DataMap(), true);
        }

        public void setOutput(String name, String value) {
            out.getItem().put(name, value);
        }

        public RecordSet getResponseRecord() {
            return out;
        }

        /**
         * Copies the output into a new kept row, then clears it so the next row starts empty; this
         * also clears any parameters stored in the same record.
         */
        public void commitRow() {
            rows.add(new RsbItem(DataMap.copy(out.getItem(), false), true));
            out.getItem().clear();
        }

        /**
         * The remaining callbacks return empty results or do nothing.
         */
        public Vector getOutput() {
            return new Vector();
        }

        public void runOperation(CommandInterface op, RecordSet in, ParameterizedOperation handler) {
        }

        public RecordSet[] runOperationForRows(CommandInterface op, RecordSet in) {
            return new RecordSet[0];
        }

        public void execute(String op, RecordSet in, int flags, RecordSet headers, RecordSet fields) {
        }
    }
}
