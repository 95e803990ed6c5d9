/*
 * Tests the feed and JSON writers and the row flag filter against in-memory streams. The RSS test
 * writes two rows and then a separate error feed, and parses each result as a DOM to check titles,
 * items, sort labels and error codes. The JSON test checks that an array name and a download file
 * name taken from the context's attributes come out escaped or with bad characters replaced. It
 * also checks that the OData writer prefixes showFeed( but not a callback name containing a space.
 * The filter test checks that a flag survives only when exactly one row of the source is flagged.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.junit.jupiter.api.Test;

/** The RSS, JSON and OData JSON writers and the row flag filter. */
class FeedAndRowPartsTest {

    /**
     * Namespace awareness lets getElementsByTagNameNS below find elements by namespace URI.
     */
    private static Document parse(ByteArrayOutputStream out) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void rssWriterWritesAFeedOfRowsAndErrors() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fourth constructor argument is the stream the writer fills, and rss:title on the
        // context's data map supplies the title expected on the feed's first title element.
        ScriptExecutionContext ctx = new ScriptExecutionContext(null, null, null, out, null, 8);
        ctx.getDataMap().put("rss:title", "Inbox");
        // buffered is set and an info frame sits on the command stack, and the finished feed must
        // hold exactly one rsb:info element.
        ctx.state.buffered = true;
        OperationInfo op = new OperationInfo("Inbox", null);
        op.addContent("<rsb:info title=\"Inbox\"/>", null, null, null, null);
        ctx.state.commandStack.push(new CommandFrame(op));
        RssWriter writer = new RssWriter();
        writer.visit(ctx);
        // The ampersand in the first subject must be escaped in the written XML and read back as
        // the same text. Each row's ews:Subject must appear as an element named Subject in the
        // namespace given below.
        for (String subject : new String[] {"Hello & welcome", "Lunch"}) {
            DataMap row = new DataMap();
            row.put("rss:title", subject);
            row.put("ews:Subject", subject);
            writer.writeItem(ctx, row);
        }
        writer.finish(ctx);
        Document feed = parse(out);
        assertEquals("Inbox", feed.getElementsByTagName("title").item(0).getTextContent());
        assertEquals(2, feed.getElementsByTagName("item").getLength());
        assertEquals("Hello & welcome", feed.getElementsByTagNameNS(
                "http://schemas.microsoft.com/exchange/services/2006/types", "Subject").item(0).getTextContent());
        // The second ls:sort element must carry the label Subject.
        assertEquals("Subject", feed.getElementsByTagName("ls:sort").item(1).getAttributes().getNamedItem("label").getNodeValue());
        assertEquals(1, feed.getElementsByTagName("rsb:info").getLength());

        // A fresh writer whose output field is set directly writes only an error, and finish
        // accepts a null context. The feed's title must be Error: followed by the message, and
        // rsb:ecode must hold the code.
        RssWriter failed = new RssWriter();
        failed.output = out = new ByteArrayOutputStream();
        failed.writeError(null, new ExchangeException("rsb:call", "boom"));
        failed.finish(null);
        feed = parse(out);
        assertEquals("Error: boom", feed.getElementsByTagName("title").item(0).getTextContent());
        assertEquals("rsb:call", feed.getElementsByTagName("rsb:ecode").item(0).getTextContent());
    }

    @Test
    void jsonWritersKeepTheNamesOfTheRequestInTheirPlace() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScriptExecutionContext ctx = new ScriptExecutionContext(null, null, null, out, null, 8);
        // The quotes in the array name must be backslash-escaped in the JSON key. In the title,
        // the semicolon, both quotes, CR and LF each become _ while the space stays, giving Plans_
        // _2024___Q1.json.
        ctx.getDataMap().put("odata:jsonarrayname", "my \"list\"");
        ctx.getDataMap().put("rss:title", "Plans; \"2024\"\r\nQ1");
        StringBuilder headers = new StringBuilder();
        // Headers are written through the _httpheaders resource, so this ItemWriter records what
        // setHeader receives and the Content-Disposition value can be checked.
        ctx.resources.put("_httpheaders", new ItemWriter() {
            public void writeAttachment(String job, byte[] data, String id, String file, String table, boolean[] header) {
            }
            public void setHeader(String name, String value) {
                headers.append(name).append(": ").append(value);
            }
            public void writeRow(String job, String row, String id, int[] types, String[] names, String[] values, String[] table) {
            }
        });
        JsonResultWriter json = new JsonResultWriter();
        json.writeHeader(ctx);
        json.writeRecord(ctx, new DataMap());
        // After writeHeader and one empty record, the output is the opened object, the escaped key
        // and an array holding {}. finish is not called, so nothing is closed yet.
        assertEquals("{\"my \\\"list\\\"\":[{}", out.toString("UTF-8"));
        assertEquals("Content-Disposition: attachment; filename=Plans_ _2024___Q1.json", headers.toString());

        // All four combinations of single entity or feed start with each callback name are tried.
        // showFeed must prefix the output with showFeed(, while the name with a space must leave
        // the output starting with a plain {.
        for (boolean single : new boolean[] {false, true}) {
            for (String callback : new String[] {"showFeed", "show feed"}) {
                ODataJsonWriter odata = new ODataJsonWriter();
                odata.serviceRoot = "http://localhost/v1.0/";
                odata.entitySetName = "Events";
                odata.singleEntity = single;
                odata.requestOptions.put("odata:callback", callback);
                if (single)
                    odata.writeEntry(ctx, new DataMap());
                else
                    odata.writeFeedStart(ctx, new DataMap());
                String text = odata.output.toString();
                assertTrue(text.startsWith(callback.equals("showFeed") ? "showFeed({" : "{"), text);
            }
        }
    }

    @Test
    void rowFlagFilterClearsTheFlagWhenMoreThanOneRowIsFlagged() throws Exception {
        // The same filter is reused for both sources, with beginRecordSource called before each.
        // With one of three rows flagged, the first row keeps its flag; with two flagged,
        // processRow clears it. The unflagged third row stays unflagged either way.
        RowFlagFilter filter = new RowFlagFilter(null, false, false);
        for (int flagged = 1; flagged <= 2; flagged++) {
            RowSet rows = new RowSet(null);
            for (int i = 0; i < 3; i++) {
                DataRow row = new DataRow();
                row.flagged = i < flagged;
                rows.getRows().add(row);
            }
            filter.beginRecordSource(rows);
            assertEquals(flagged == 1, filter.processRow(rows.getRows().get(0)).flagged);
            assertFalse(filter.processRow(rows.getRows().get(2)).flagged);
        }
    }
}
