import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Raw SOAP requests against the EWS stand-in (stubs/) and its seed mailbox. */
class EwsStubTest {
    private static EwsStub stub;

    @BeforeAll
    static void start() throws Exception {
        stub = EwsStub.start(0, Paths.get("stubs/mailbox.txt"), "alice@example.com", "secret");
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    private static String[] post(String body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stub.getUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (auth != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        return new String[] {String.valueOf(status), new String(buf.toByteArray(), StandardCharsets.UTF_8),
            String.valueOf(c.getHeaderField("WWW-Authenticate"))};
    }

    private static String soap(String op) throws Exception {
        String[] r = post("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><soap:Header>"
            + "<t:RequestServerVersion Version=\"Exchange2013_SP1\" /></soap:Header>\r\n<soap:Body>" + op
            + "</soap:Body></soap:Envelope>", "ALICE@example.com:secret");
        return r[0] + " " + r[1];
    }

    private static String find(String folder, String parts) throws Exception {
        return soap("<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape><t:AdditionalProperties>"
            + "<t:FieldURI FieldURI=\"item:Subject\" /><t:FieldURI FieldURI=\"calendar:CalendarItemType\" /></t:AdditionalProperties>"
            + "</m:ItemShape>" + parts + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:ParentFolderIds></m:FindItem>");
    }

    private static List<String> ids(String reply) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<t:ItemId[^>]* Id=\"([^\"]+)\"").matcher(reply);
        while (m.find()) {
            out.add(m.group(1).replace("AAMk-inbox-", "").replace("AAMk-calendar-", ""));
        }
        return out;
    }

    private static List<String> where(String restriction) throws Exception {
        return ids(find("inbox", "<m:Restriction>" + restriction + "</m:Restriction>"));
    }

    private static String cmp(String op, String uri, String value) {
        return "<t:" + op + "><t:FieldURI FieldURI=\"" + uri + "\"/><t:FieldURIOrConstant><t:Constant Value=\"" + value
            + "\"/></t:FieldURIOrConstant></t:" + op + ">";
    }

    private static String contains(String mode, String comparison, String value) {
        return "<t:Contains ContainmentMode=\"" + mode + "\" ContainmentComparison=\"" + comparison + "\">"
            + "<t:FieldURI FieldURI=\"item:Subject\"/><t:Constant Value=\"" + value + "\"/></t:Contains>";
    }

    @Test
    void pagingAttributesAndDefaultOrder() throws Exception {
        String first = find("inbox", "<m:IndexedPageItemView MaxEntriesReturned=\"5\" Offset=\"0\" BasePoint=\"Beginning\"/>");
        assertTrue(first.startsWith("200 "));
        assertTrue(first.contains("<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder IndexedPagingOffset=\"5\" TotalItemsInView=\"12\" IncludesLastItemInRange=\"false\">"));
        assertEquals(Arrays.asList("0012", "0011", "0010", "0009", "0008"), ids(first));
        String last = find("inbox", "<m:IndexedPageItemView MaxEntriesReturned=\"5\" Offset=\"10\" BasePoint=\"Beginning\"/>");
        assertTrue(last.contains("IndexedPagingOffset=\"12\" TotalItemsInView=\"12\" IncludesLastItemInRange=\"true\""));
        assertEquals(Arrays.asList("0002", "0001"), ids(last));
        assertTrue(find("inbox", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"End\"/>").contains("a:ErrorSchemaValidation"));
    }

    @Test
    void comparisonOperatorsWithTyping() throws Exception {
        assertEquals(Arrays.asList("0002"), where(cmp("IsEqualTo", "item:Size", "2048")));
        assertEquals(11, where(cmp("IsNotEqualTo", "item:Size", "2048")).size());
        assertEquals(Arrays.asList("0012", "0009"), where(cmp("IsLessThan", "item:Size", "1024")));
        assertEquals(3, where(cmp("IsLessThanOrEqualTo", "item:Size", "1024")).size());
        assertEquals(Arrays.asList("0007"), where(cmp("IsGreaterThan", "item:Size", "5120")));
        assertEquals(2, where(cmp("IsGreaterThanOrEqualTo", "item:Size", "5120")).size());
        // 2024-03-10T10:00:00+01:00 is 09:00Z, the receive time of 0010
        assertEquals(Arrays.asList("0012", "0011", "0010"), where(cmp("IsGreaterThanOrEqualTo", "item:DateTimeReceived", "2024-03-10T10:00:00+01:00")));
        assertEquals(Arrays.asList("0012", "0011"), where(cmp("IsGreaterThan", "item:DateTimeReceived", "2024-03-10T09:00:00Z")));
        assertEquals(Arrays.asList("0008", "0007", "0001"), where(cmp("IsEqualTo", "item:Importance", "high")));
        assertEquals(7, where(cmp("IsEqualTo", "message:IsRead", "TRUE")).size());
        assertEquals(Arrays.asList("0005", "0001"), where(cmp("IsEqualTo", "item:Categories", "reports")));
        assertEquals(11, where(cmp("IsNotEqualTo", "item:Categories", "Finance")).size());
        assertEquals(Arrays.asList("0008", "0001"), where("<t:Or>" + cmp("IsEqualTo", "message:ToRecipients", "CAROL@example.com")
            + cmp("IsEqualTo", "message:ToRecipients", "ops@example.com") + "</t:Or>"));
        assertEquals(Arrays.asList("0009"), where(cmp("IsEqualTo", "item:Subject", "q&amp;a SESSION &lt;draft&gt;")));
        assertEquals(5, where("<t:Exists><t:FieldURI FieldURI=\"item:Categories\"/></t:Exists>").size());
        assertTrue(find("inbox", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>").contains("<t:Subject>Q&amp;A session &lt;draft&gt;</t:Subject>"));
    }

    @Test
    void containsModesAndCase() throws Exception {
        assertEquals(Arrays.asList("0008", "0004", "0002"), where(contains("Prefixed", "IgnoreCase", "re:")));
        assertEquals(0, where(contains("Prefixed", "Exact", "re:")).size());
        assertEquals(Arrays.asList("0005", "0001"), where(contains("Substring", "IgnoreCase", "REPORT")));
        assertEquals(Arrays.asList("0001"), where(contains("Substring", "Exact", "report")));
        assertEquals(Arrays.asList("0005", "0001"), where(contains("Substring", "IgnoreCaseAndNonSpacingCharacters", "Report")));
        assertEquals(Arrays.asList("0010"), where(contains("FullString", "IgnoreCase", "holiday SCHEDULE")));
        assertEquals(0, where(contains("FullString", "Exact", "holiday SCHEDULE")).size());
        assertEquals(Arrays.asList("0005"), where(contains("PrefixOnWords", "Loose", "SUM")));
        assertEquals(Arrays.asList("0011"), where(contains("ExactPhrase", "IgnoreCase", "code review request")));
    }

    @Test
    void nestedAndOrNot() throws Exception {
        String unreadHigh = "<t:And>" + cmp("IsEqualTo", "item:Importance", "High") + "<t:Not>"
            + cmp("IsEqualTo", "message:IsRead", "true") + "</t:Not></t:And>";
        String either = "<t:Or>" + unreadHigh + contains("Substring", "IgnoreCase", "lunch") + "</t:Or>";
        assertEquals(Arrays.asList("0007", "0003"), where(either));
        assertEquals(10, where("<t:Not>" + either + "</t:Not>").size());
        assertTrue(find("inbox", "<m:Restriction><t:Between/></m:Restriction>").contains("a:ErrorSchemaValidation"));
    }

    @Test
    void sortOrder() throws Exception {
        String bySize = find("inbox", "<m:SortOrder><t:FieldOrder Order=\"Ascending\"><t:FieldURI FieldURI=\"item:Size\"/></t:FieldOrder></m:SortOrder>");
        assertEquals(Arrays.asList("0009", "0012", "0003"), ids(bySize).subList(0, 3));
        List<String> two = ids(find("inbox", "<m:SortOrder><t:FieldOrder Order=\"Descending\"><t:FieldURI FieldURI=\"item:Importance\"/></t:FieldOrder>"
            + "<t:FieldOrder Order=\"Ascending\"><t:FieldURI FieldURI=\"item:Size\"/></t:FieldOrder></m:SortOrder>"));
        assertEquals("0010", two.get(0));
        assertEquals("0007", two.get(11));
        List<String> byCategory = ids(find("inbox", "<m:SortOrder><t:FieldOrder Order=\"Ascending\"><t:FieldURI FieldURI=\"item:Categories\"/></t:FieldOrder></m:SortOrder>"));
        assertEquals(Arrays.asList("0002", "0003", "0006"), byCategory.subList(0, 3));
    }

    @Test
    void calendarViewExpandsMasterWithModifiedOccurrences() throws Exception {
        String march = find("calendar", "<m:CalendarView StartDate=\"2024-03-01T00:00:00+0000\" EndDate=\"2024-04-01T00:00:00+0000\"/>");
        assertEquals(Arrays.asList("0001", "0002_20240305", "0002-occ-1", "0003", "0002-occ-2", "0004", "0002_20240326"), ids(march));
        assertTrue(march.contains("<m:RootFolder TotalItemsInView=\"7\" IncludesLastItemInRange=\"true\">"));
        assertTrue(march.contains("Id=\"AAMk-calendar-0002-occ-1\"/><t:Subject>Team sync</t:Subject><t:CalendarItemType>Exception"));
        assertTrue(march.contains("Id=\"AAMk-calendar-0002_20240305\"/><t:Subject>Team sync</t:Subject><t:CalendarItemType>Occurrence"));
        assertEquals(Arrays.asList("0002-occ-1"), ids(find("calendar", "<m:CalendarView StartDate=\"2024-03-12T00:00:00Z\" EndDate=\"2024-03-14T01:00:00+01:00\"/>")));
        String tooMany = find("calendar", "<m:CalendarView MaxEntriesReturned=\"3\" StartDate=\"2024-03-01T00:00:00Z\" EndDate=\"2024-04-01T00:00:00Z\"/>");
        assertTrue(tooMany.contains("ResponseClass=\"Error\"><m:MessageText>You have exceeded the maximum number of objects"));
        assertTrue(tooMany.contains("<m:ResponseCode>ErrorExceededFindCountLimit</m:ResponseCode>"));
        assertEquals(Arrays.asList("0001", "0002", "0003", "0004"), ids(find("calendar", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>")));
    }

    private static String get(String bodyType, String... ids) throws Exception {
        StringBuilder b = new StringBuilder("<m:GetItem><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape><t:IncludeMimeContent>true</t:IncludeMimeContent>"
            + "<t:BodyType>" + bodyType + "</t:BodyType><t:AdditionalProperties><t:FieldURI FieldURI=\"item:Subject\" />"
            + "<t:FieldURI FieldURI=\"calendar:Start\" /><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\" FieldIndex=\"EmailAddress2\" />"
            + "</t:AdditionalProperties></m:ItemShape><m:ItemIds>");
        for (String id : ids) {
            b.append("<t:ItemId Id=\"").append(id).append("\" />");
        }
        return soap(b.append("</m:ItemIds></m:GetItem>").toString());
    }

    @Test
    void getItemBodiesAndUnknownId() throws Exception {
        String best = get("Best", "AAMk-inbox-0001", "AAMk-nope", "AAMk-contacts-0001");
        assertTrue(best.startsWith("200 "));
        assertTrue(best.contains("<t:Body BodyType=\"HTML\">&lt;html&gt;&lt;body&gt;&lt;p&gt;Please find the &lt;b&gt;quarterly report&lt;/b&gt; attached."));
        assertTrue(best.contains("<m:GetItemResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified object was not found in the store."
            + "</m:MessageText><m:ResponseCode>ErrorItemNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey><m:Items/>"));
        assertTrue(best.indexOf("AAMk-inbox-0001") < best.indexOf("ErrorItemNotFound") && best.indexOf("ErrorItemNotFound") < best.indexOf("AAMk-contacts-0001"));
        assertTrue(best.contains("<t:EmailAddresses><t:Entry Key=\"EmailAddress2\">bob.stone@home.example.net</t:Entry></t:EmailAddresses>"));
        Matcher mime = Pattern.compile("<t:MimeContent CharacterSet=\"UTF-8\">([^<]+)<").matcher(best);
        assertTrue(mime.find());
        assertTrue(new String(Base64.getDecoder().decode(mime.group(1)), StandardCharsets.UTF_8).contains("Subject: Quarterly report\r\n"));
        assertTrue(get("Text", "AAMk-inbox-0001").contains("<t:Body BodyType=\"Text\">Please find the quarterly report attached.</t:Body>"));
        assertTrue(get("Best", "AAMk-inbox-0002").contains("<t:Body BodyType=\"Text\">The numbers look fine to me.\nLet us meet on Monday.</t:Body>"));
        String master = get("Best", "AAMk-calendar-0002", "AAMk-calendar-0002_20240326", "AAMk-calendar-0002-occ-2");
        assertTrue(master.contains("<t:ModifiedOccurrences><t:Occurrence><t:ItemId Id=\"AAMk-calendar-0002-occ-1\"/><t:Start>2024-03-13T14:00:00Z</t:Start>"));
        assertTrue(master.contains("<t:Recurrence><t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Tuesday</t:DaysOfWeek>"));
        String body = "<t:Subject>Team sync</t:Subject><t:Body BodyType=\"Text\">Weekly status of the team.</t:Body>";
        assertTrue(master.contains("Id=\"AAMk-calendar-0002_20240326\"/>" + body + "<t:Start>2024-03-26T14:00:00Z</t:Start>"));
        assertTrue(master.contains("Id=\"AAMk-calendar-0002-occ-2\"/>" + body + "<t:Start>2024-03-19T16:00:00Z</t:Start>"));
    }

    @Test
    void wrongOrMissingCredentialsGive401() throws Exception {
        String[] wrong = post("<x/>", "alice@example.com:nope");
        assertEquals("401", wrong[0]);
        assertEquals("Basic realm=\"EWS stand-in\"", wrong[2]);
        assertEquals("", wrong[1]);
        assertEquals("401", post("<x/>", null)[0]);
    }

    @Test
    void faultsAndErrorReplies() throws Exception {
        String bad = soap("<m:FindItem><m:ItemShape>");
        assertTrue(bad.startsWith("500 ") && bad.contains("<s:Fault><faultcode xmlns:a=\"http://schemas.microsoft.com/exchange/services/2006/types\">a:ErrorSchemaValidation</faultcode>"
            + "<faultstring xml:lang=\"en-US\">The request failed schema validation: "));
        assertTrue(soap("<m:FrobnicateItem/>").contains("a:ErrorSchemaValidation"));
        String uri = find("inbox", "<m:Restriction>" + cmp("IsEqualTo", "item:Colour", "red") + "</m:Restriction>");
        assertTrue(uri.startsWith("500 ") && uri.contains("a:ErrorInvalidPropertyRequest</faultcode><faultstring xml:lang=\"en-US\">The property item:Colour is not valid for this object type."));
        String folder = find("notes", "");
        assertTrue(folder.startsWith("200 ") && folder.contains("<m:ResponseCode>ErrorFolderNotFound</m:ResponseCode>") && !folder.contains("NoError"));
        String folderId = soap("<m:FindItem><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape></m:ItemShape><m:ParentFolderIds><t:FolderId Id=\"AQMk-x\"/></m:ParentFolderIds></m:FindItem>");
        assertTrue(folderId.contains("<m:MessageText>Id is malformed.</m:MessageText><m:ResponseCode>ErrorInvalidIdMalformed</m:ResponseCode>"));
        assertTrue(stub.getRequests().get(stub.getRequests().size() - 1).contains("AQMk-x"));
    }
}
