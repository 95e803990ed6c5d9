/*
 * Tests the find, get and update item operations end to end against a stub server that records
 * each request it receives. The stub class lives in the unnamed package, which cannot be imported,
 * so it is loaded by name and driven through reflection. The server is started once before all
 * tests and stopped after them. Each test builds a context holding a connection resource, fills an
 * input record with server, credentials and field descriptions, and runs an operation. It then
 * checks either the rows returned, the error message, or the text of the last request the stub
 * received.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The EWS operations (ewsFindItem, ewsGetItem, ewsUpdateItem) against the stand-in server. */
class EwsOperationsTest {
    private static Stub stub;

    /** The package-less EwsStub, reached by reflection. */
    private static class Stub {
        private final Object server;

        Stub(Object server) {
            this.server = server;
        }

        /**
         * Invokes a public no-argument method by name; a reflection failure, or an exception the
         * method throws, becomes an IllegalStateException that fails the test with its cause.
         */
        private Object call(String name) {
            try {
                return server.getClass().getMethod(name).invoke(server);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        String getUrl() {
            return (String) call("getUrl");
        }

        @SuppressWarnings("unchecked")
        List<String> getRequests() {
            // The copy is a snapshot, so requests the server records later do not change the list
            // a test is reading.
            return new java.util.ArrayList<String>((List<String>) call("getRequests"));
        }

        void stop() {
            call("stop");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Class<?> c = Class.forName("EwsStub");
        // start is static, so it is invoked with a null target; the object it returns is the
        // running server that Stub wraps.
        stub = new Stub(c.getMethod("start", int.class, java.nio.file.Path.class, String.class, String.class)
                .invoke(null, 0, Paths.get("stubs/mailbox.txt"), "alice@example.com", "secret"));
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    private static EngineConnection connection() {
        EngineConnection c = new EngineConnection("exchange");
        // The URL comes from the running stub rather than being fixed.
        c.setProperty("Server", stub.getUrl());
        c.setProperty("User", "alice@example.com");
        c.setProperty("Password", "secret");
        return c;
    }

    private static ActionContext context() {
        ScriptExecutionContext ec = new ScriptExecutionContext(null, null, null, null, null, 8);
        ec.setResource("connection", connection());
        return new ActionContextImpl(ec);
    }

    /** An operation input: the server and credentials, the pairs given, then each field as name, fielduri, xpath. */
    private static RecordSet input(ActionContext ctx, String[] values, String... fields) throws Exception {
        RecordSet in = ctx.createRecord();
        in.setValue("server", stub.getUrl());
        in.setValue("user", "alice@example.com");
        in.setValue("password", "secret");
        in.setValue("tablename", "Inbox");
        // Values are name and value pairs; an odd-length array throws at values[i + 1]. For
        // example, {"foldername", "inbox", "pagesize", "5"} sets two entries.
        for (int i = 0; i < values.length; i += 2) {
            in.setValue(values[i], values[i + 1]);
        }
        // Fields come in triples of name, field URI and xpath; the same '#'-suffixed names are set
        // for each triple, and the index, aggregate and parent attribute entries are set empty.
        for (int i = 0; i < fields.length; i += 3) {
            in.setValue("fieldname#", fields[i]);
            in.setValue("fielduri#", fields[i + 1]);
            in.setValue("fieldotherxpath#", fields[i + 2]);
            in.setValue("fieldindex#", "");
            in.setValue("fieldaggregatexpath#", "");
            in.setValue("fieldparentattrxpath#", "");
        }
        return in;
    }

    private static String lastRequest() {
        List<String> requests = stub.getRequests();
        // Throws if the stub has recorded no request yet, so call it only after an operation has
        // run.
        return requests.get(requests.size() - 1);
    }

    @Test
    void findItemReadsAPageWithItsPagingAttributes() throws Exception {
        ActionContext ctx = context();
        // With pagesize 5 and nextpage 5, the expected offset 10 is the starting offset 5 plus the
        // 5 rows read; with 12 items in view, that range does not reach the last item.
        RecordSet in = input(ctx, new String[] {"foldername", "inbox", "pagesize", "5", "nextpage", "5", "select", "Subject"},
                "Subject", "item:Subject", "/Items/Message/Subject");
        RecordSet[] rows = ctx.runOperationForRows(new ExchangeFindItemOperation(), in);
        assertEquals(5, rows.length);
        assertEquals("12", rows[0].getValue("TotalItemsInView"));
        assertEquals("10", rows[0].getValue("IndexedPagingOffset"));
        assertEquals("false", rows[0].getValue("IncludesLastItemInRange"));
        for (RecordSet row : rows) {
            assertTrue(row.getValue("subject").length() > 0);
            // Row keys here are lower case and include an attribute suffix, unlike the get test,
            // which reads rows by the field names as given.
            assertTrue(row.getValue("itemid@id").startsWith("AAMk-inbox-"));
        }
        String request = lastRequest();
        assertTrue(request.contains("MaxEntriesReturned=\"5\" Offset=\"5\""), request);
        assertTrue(request.contains("<t:FieldURI FieldURI=\"item:Subject\" />"), request);
        assertTrue(request.contains("<t:DistinguishedFolderId Id=\"inbox\"/>"), request);
    }

    @Test
    void findItemOfAMalformedFolderIdIsTheMalformedError() throws Exception {
        ActionContext ctx = context();
        // Names the folder by parentfolderid instead of foldername, and the server rejects the id.
        RecordSet in = input(ctx, new String[] {"parentfolderid", "nosuchfolder", "select", "Subject"},
                "Subject", "item:Subject", "/Items/Message/Subject");
        OperationException e = assertThrows(OperationException.class,
                () -> ctx.runOperationForRows(new ExchangeFindItemOperation(), in));
        assertTrue(e.getMessage().contains("Id is malformed."), e.getMessage());
    }

    @Test
    void findItemFaultNamesTheFaultCode() throws Exception {
        ActionContext ctx = context();
        // A field URI the server does not know; the error must carry both the fault code and the
        // URI.
        RecordSet in = input(ctx, new String[] {"foldername", "inbox", "select", "Nothing"},
                "Nothing", "item:NoSuchField", "/Items/Message/Nothing");
        OperationException e = assertThrows(OperationException.class,
                () -> ctx.runOperationForRows(new ExchangeFindItemOperation(), in));
        assertTrue(e.getMessage().contains("ExchangeError [a:ErrorInvalidPropertyRequest]"), e.getMessage());
        assertTrue(e.getMessage().contains("item:NoSuchField"), e.getMessage());
    }

    @Test
    void getItemReturnsTheRowsOfTheIdsByColumnName() throws Exception {
        ActionContext ctx = context();
        // A parenthesized, quoted, comma-separated itemid asks for two items, and two field
        // triples give two columns.
        RecordSet in = input(ctx, new String[] {"foldername", "inbox", "includemimecontent", "false", "select", "ItemId,Subject",
                "itemid", "('AAMk-inbox-0001','AAMk-inbox-0002')"},
                "ItemId", "item:ItemId", "/Items/Message/ItemId@Id", "Subject", "item:Subject", "/Items/Message/Subject");
        RecordSet[] rows = ctx.runOperationForRows(new ExchangeGetItemOperation(), in);
        assertEquals(2, rows.length);
        assertEquals("AAMk-inbox-0001", rows[0].getValue("ItemId"));
        assertEquals("Quarterly report", rows[0].getValue("Subject"));
        assertEquals("AAMk-inbox-0002", rows[1].getValue("ItemId"));
        // Each requested id goes out as its own ItemId element.
        assertTrue(lastRequest().contains("<t:ItemId Id=\"AAMk-inbox-0002\" />"), lastRequest());
    }

    @Test
    void getItemOfAnUnknownIdIsAnExchangeErrorAndNoRow() throws Exception {
        ActionContext ctx = context();
        RecordSet in = input(ctx, new String[] {"foldername", "inbox", "select", "Subject", "itemid", "AAMk-none"},
                "Subject", "item:Subject", "/Items/Message/Subject");
        OperationException e = assertThrows(OperationException.class,
                () -> ctx.runOperationForRows(new ExchangeGetItemOperation(), in));
        assertTrue(e.getMessage().contains("ExchangeError [ErrorItemNotFound] The specified object was not found in the store."),
                e.getMessage());
    }

    @Test
    void getItemIdReadsTheIdOfTheItemFound() throws Exception {
        // Fields are set directly instead of through an operation; requestParams carries only the
        // server, credentials and table name.
        ExchangeItemQuery query = new ExchangeItemQuery();
        query.session = context();
        query.connection = connection();
        query.requestParams = input(query.session, new String[0]);
        // The restriction matches on the subject and expects the id of the matching item.
        assertEquals("AAMk-inbox-0001", query.getItemId("Inbox", "<t:IsEqualTo><t:FieldURI FieldURI=\"item:Subject\" />"
                + "<t:FieldURIOrConstant><t:Constant Value=\"Quarterly report\" /></t:FieldURIOrConstant></t:IsEqualTo>"));
    }

    /** An UpdateItem input of one field: name, fielduri, xpath, index, value. */
    private static RecordSet update(ActionContext ctx, String folder, String itemId, String... field) throws Exception {
        RecordSet in = input(ctx, new String[] {"foldername", folder, "itemid", itemId, "itemchangekey", ""});
        in.setValue("fieldname#", field[0]);
        // Update inputs use the fieldother URI and index names rather than the fielduri name the
        // other operations use.
        in.setValue("fieldotheruri#", field[1]);
        in.setValue("fieldotherxpath#", field[2]);
        in.setValue("fieldotherindex#", field[3]);
        in.setValue("fieldvalue#", field[4]);
        return in;
    }

    @Test
    void updateItemKeysAnIndexedFieldAndSendsACalendarItsInvitationsOption() throws Exception {
        ActionContext ctx = context();
        // A non-empty index becomes the Key attribute of the indexed entry, as the next assertion
        // checks.
        ctx.runOperationForRows(new EwsUpdateItemAction(), update(ctx, "contacts", "AAMk-contacts-0002",
                "BusinessPhone", "contacts:PhoneNumber", "/Items/Contact/PhoneNumbers/Entry", "BusinessPhone", "555 0199"));
        assertTrue(lastRequest().contains("<t:PhoneNumbers><t:Entry Key=\"BusinessPhone\">555 0199</t:Entry></t:PhoneNumbers>"), lastRequest());
        // An empty index marks a plain field; updating in the calendar folder must also set the
        // meeting invitations option on UpdateItem.
        ctx.runOperationForRows(new EwsUpdateItemAction(), update(ctx, "Calendar", "AAMk-calendar-0001",
                "Location", "calendar:Location", "/Items/CalendarItem/Location", "", "Room 3"));
        assertTrue(lastRequest().contains("<m:UpdateItem ConflictResolution=\"AlwaysOverwrite\" SendMeetingInvitationsOrCancellations=\"SendToNone\">"),
                lastRequest());
    }
}
