/*
 * Builds an EWS CreateItem SOAP envelope from the action's parameters, posts it, and turns the
 * reply into result rows. The target folder comes from folderid when it is given, otherwise from
 * foldername. foldername also decides the item class, which names the element the new item is read
 * from. Each field path becomes t:-prefixed element paths in an XmlWriter, whose text fills the
 * Items element. The reply is parsed once: either its error code and message are thrown, or the
 * new item's ItemId and ChangeKey are read out.
 */
package BelriVel;

import java.util.Hashtable;

/**
 * Performs EWS CreateItem requests: an item of the folder's class made of the field lists (fieldotherxpath#,
 * fieldotherindex#, fieldvalue#), saved in the folder; its ItemId and ChangeKey are the result row.
 */
public class ItemRequest extends EwsRequestBuilder implements CommandInterface {

    @Override
    public void execute(ActionContext ctx) throws ConnectorException {
        this.params = ctx;
        configure();

        String folderName = params.getParam("foldername");
        String itemClass = getItemClass(folderName);
        String folderId = params.getParam("folderid");
        // A folderid is XML-escaped and used as given; otherwise the foldername is passed on. The
        // second boolean argument differs between the two calls.
        String folderIds = OsUtils.isEmpty(folderId) ? buildFolderIds(folderName, true, getPlatform(), false, null, true)
                : buildFolderIds(OsUtils.escapeXml(folderId), false, getPlatform(), false, null, true);
        String options = "MessageDisposition=\"SaveOnly\"";
        // Only calendar items get SendMeetingInvitations. It defaults to SendToNone when the
        // parameter is empty.
        if (itemClass.equals("CalendarItem")) {
            options += " SendMeetingInvitations=\"" + OsUtils.escapeXml(OsUtils.defaultIfEmpty(params.getParam("sendmeetinginvitations"), "SendToNone")) + "\"";
        }

        XmlWriter item = new XmlWriter();
        // The loop counts fieldname entries but reads fieldotherindex, fieldotherxpath and
        // fieldvalue at the same position, so these lists must line up by index.
        for (int i = 0; i < params.getCount("fieldname"); i++) {
            String index = params.getValueAt("fieldotherindex", i);
            String[] steps = trimPath(itemClass, params.getValueAt("fieldotherxpath", i), index).split("/");
            String value = params.getValueAt("fieldvalue", i);
            // an indexed field is an entry of its Key; a deeper path is a list, its element repeated per value
            String[] values = OsUtils.isEmpty(index) && steps.length > 2 ? value.split(",") : new String[] { value };
            for (int v = 0; v < values.length; v++) {
                // Suppose the trimmed path splits into a/b/c/d with no index and the value is "x,
                // y". The elements are then t:a/t:b/t:c[0]/t:d = x and t:a/t:b/t:c[1]/t:d = y,
                // after trimming.
                String node = steps.length > 2 ? path(steps, 0, 3) + "[" + (OsUtils.isEmpty(index) ? "" + v : index) + "]" : path(steps, 0, steps.length);
                if (!OsUtils.isEmpty(index)) {
                    // With an index K, the single value goes to t:a/t:b/t:c[K], and that node's
                    // Key attribute is set to K first.
                    item.addElement(node + "@Key", index);
                }
                item.addElement(node + (steps.length > 3 ? "/" + path(steps, 3, steps.length) : ""), values[v].trim());
            }
        }

        SoapRequest post = new SoapRequest(request);
        post.setBody(OsUtils.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"
                + "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n"
                + "               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n"
                + "  <soap:Header>\r\n    <t:RequestServerVersion Version=\"{0}\" />\r\n{1}  </soap:Header>\r\n  <soap:Body>\r\n"
                + "    <m:CreateItem {2}>\r\n      <m:SavedItemFolderId>\r\n{3}      </m:SavedItemFolderId>\r\n"
                + "      <m:Items>{4}</m:Items>\r\n    </m:CreateItem>\r\n  </soap:Body>\r\n</soap:Envelope>\r\n",
                new Object[] { getPlatform(), buildImpersonation(params.getParam("ImpersonationUser"), params.getParam("ImpersonationType")),
                        options, folderIds, item.toString() }));
        String response;
        try {
            response = new SoapClient().send(post);
            // The content type is checked only after send returns. The finally block closes post
            // whether the send or this check fails.
            if (!post.getContentType().toLowerCase().contains("xml")) {
                throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", post.getContentType());
            }
        } finally {
            post.close();
        }

        SoapResponseReader reader = new SoapResponseReader(ctx);
        Hashtable map = new Hashtable();
        // A SOAP fault and a CreateItem reply keep their code and text under different element
        // names. Both pairs are mapped under the chosen prefix, and only the ones present produce
        // values.
        String path = response.indexOf("<s:Fault>") > -1 ? "/Envelope/Body/Fault" : "/Envelope/Body/CreateItemResponse/ResponseMessages/CreateItemResponseMessage";
        // Any reply without the text NoError counts as a failure. Only the first parsed row's code
        // and message go into the thrown error.
        if (response.indexOf("NoError") < 0) {
            map.put(path + "/ResponseCode", "ResponseCode");
            map.put(path + "/MessageText", "MessageText");
            map.put(path + "/faultcode", "ResponseCode");
            map.put(path + "/faultstring", "MessageText");
            reader.mapPaths(map, path, false);
            reader.parse(response);
            RecordSet error = reader.getRecords().get(0);
            throw ExceptionFactory.create(new ErrorInfo.Builder().message("ExchangeError [" + error.getValue("ResponseCode") + "] " + error.getValue("MessageText")).build());
        }
        // Reaching this point means the error mappings were never added. The map therefore holds
        // just these two paths under the element named after the item class.
        path += "/Items/" + itemClass;
        map.put(path + "/ItemId@Id", "ItemId");
        map.put(path + "/ItemId@ChangeKey", "ChangeKey");
        reader.mapPaths(map, path, false);
        reader.parse(response);
        reader.finish();
    }

    // The steps from..to of an item path, each with the types prefix t:.
    private static String path(String[] steps, int from, int to) {
        // For example, steps {a, b, c, d} taken from 0 to 3 give t:a/t:b/t:c.
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) {
            out.append(i > from ? "/" : "").append("t:").append(steps[i]);
        }
        return out.toString();
    }
}
