/*
 * Sends an EWS GetRoomLists SOAP request and turns the reply into rows of room list addresses,
 * with a column each for name, email address, routing type and mailbox type. execute fills the
 * envelope with the server version and any impersonation header, sends it, and rejects a reply
 * that is not XML. A reply without NoError is read for its response code and message, from either
 * the EWS response or a SOAP fault, and thrown as an error.
 */
package BelriVel;

import java.util.Hashtable;

/**
 * Queries the room lists of the Exchange organization (EWS GetRoomLists).
 */
public class RoomListsRequest extends EwsRequestBuilder implements CommandInterface {

    @Override
    public void execute(ActionContext parms) throws ConnectorException {
        this.params = parms;
        SoapResponseReader reader = new SoapResponseReader(parms);
        Hashtable columns = new Hashtable();
        configure();
        SoapRequest req = new SoapRequest(request);
        req.setBody(StringUtil.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
            "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n" +
            "xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n" +
            "  <soap:Header>\r\n" +
            "    <t:RequestServerVersion Version=\"{0}\" />\r\n" +
            "{1}" +
            "  </soap:Header>\r\n" +
            "  <soap:Body>\r\n" +
            "    <m:GetRoomLists />\r\n" +
            "  </soap:Body>\r\n" +
            "</soap:Envelope>", new String[]{getPlatform(), buildImpersonation(params.getParameter("ImpersonationUser"), params.getParameter("ImpersonationType"))}));
        try {
            String xml = new SoapClient().send(req);
            if (!req.getContentType().toLowerCase().contains("xml")) {
                throw ErrorHelper.newException(ErrorCategory.DATA_SOURCE, 327685,
                    "Invalid XML markup. Expected xml, but instead found [{0}].", req.getContentType());
            }
            String path = "/Envelope/Body/GetRoomListsResponse";
            // A plain substring test over the whole reply text, so the error branch runs whenever
            // NoError appears nowhere in it.
            if (xml.indexOf("NoError") < 0) {
                // an error reply, or a SOAP fault
                columns.put(path + "/ResponseCode", "ResponseCode");
                columns.put(path + "/MessageText", "MessageText");
                columns.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
                columns.put("/Envelope/Body/Fault/faultstring", "MessageText");
                reader.mapColumns(columns, "/Envelope/Body", false);
                reader.parse(xml);
                // Only the first row is read; both mappings give the same column names, so either
                // reply shape fills ResponseCode and MessageText.
                RecordSet error = reader.getRows().get(0);
                throw ExceptionFactory.fromMessage(new MessageBuilder.Builder()
                    .message("ExchangeError [" + error.get("ResponseCode") + "] " + error.get("MessageText")).build());
            }
            reader.setNamespacePrefix("ews");
            for (String field : new String[]{"Name", "EmailAddress", "RoutingType", "MailboxType"}) {
                // columns is still empty here, because the error branch always throws, so only the
                // address fields are mapped.
                columns.put(path + "/RoomLists/Address/" + field, field);
            }
            reader.mapColumns(columns, path + "/RoomLists/Address", false);
            reader.parse(xml);
            reader.finish();
        } finally {
            // The request is closed whether the reply succeeded, was rejected or raised an error.
            req.close();
        }
    }
}
