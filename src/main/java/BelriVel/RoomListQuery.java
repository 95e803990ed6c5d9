/*
 * Sends an Exchange Web Services GetRooms SOAP request for one room list and registers this object
 * as the handler for the parsed response rows. The room list address comes from the
 * RoomListEmailAddress parameter, or else from the query filter when its root is an equality test
 * between a column and a literal; without either, execute throws. execute stores the resolved
 * address in roomListEmailAddress, and writeParameters later writes it back to the context, so it
 * only has a value after execute has got that far. Error responses and SOAP faults are parsed into
 * ResponseCode and MessageText and thrown as ExchangeError messages.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

/** 
 * Queries the rooms of an Exchange room list.
 */
public class RoomListQuery extends EwsRequestBuilder implements CommandInterface, ResultHandler {

    /**
     * Stays null until execute resolves an address; writeParameters writes whatever it holds at
     * the time.
     */
    private String roomListEmailAddress = null;

    /**
     * Queries the rooms of the room list given by the parameters or by the query's filter.
     */
    @Override
    public void execute(ActionContext parms)
            throws ConnectorException {

        this.params = parms;

        SoapResponseReader reader = new SoapResponseReader(parms);
        reader.setNamespacePrefix("ews");
        reader.setNamespaceAware(true);
        reader.setNamespaceAware(true);

        // Specify the columns in the return value which will go into each row.
        Hashtable columns = new Hashtable();

        configure();

        // The option is added to the inherited request before it is wrapped by the SoapRequest
        // further down.
        if (StringUtil.usePlatformHttpClient()) {
            StringUtil.applyPlatformSettings(parms, (String[]) null);
            request.addOption("UsePlatformHTTPClient=true");
        }

        // Fills the {0} placeholder, the Version attribute of RequestServerVersion in the envelope
        // header.
        String platform = getPlatform();

        // get a list of rooms for the specified room list
        String roomListName = this.params.getValue("RoomListEmailAddress");

        // try to get the name from the query, if applicable
        if (StringUtil.isNullOrEmpty(roomListName)) {
            // Only the filter's root node is examined, so a filter whose root is any other node
            // type yields null here and supplies no address.
            ComparisonNode comparison = query.getFilter().getRoot() instanceof ComparisonNode ? (ComparisonNode) query.getFilter().getRoot() : null;

            // use the literal compared for equality with RoomListEmailAddress, if any
            if ((comparison != null) && (comparison.getOperator() == ComparisonOperator.EQUAL)) {
                DataSource left = comparison.getLeft();
                DataSource right = comparison.getRight();

                // Either operand order is accepted, for example RoomListEmailAddress = 'x' or 'x'
                // = RoomListEmailAddress; the right side is only checked when the left is not a
                // ColumnReference, and the column name matches by case-insensitive prefix.
                if (left instanceof ColumnReference) {
                    if (((NamedExpression) left).getName().toLowerCase().startsWith("roomlistemailaddress")) {
                        if (right instanceof LiteralNode) {
                            roomListName = ((LiteralNode) right).getValue().getText(null);
                        }
                    }
                } else if (right instanceof ColumnReference) {
                    if (((NamedExpression) right).getName().toLowerCase().startsWith("roomlistemailaddress")) {
                        if (left instanceof LiteralNode) {
                            roomListName = ((LiteralNode) left).getValue().getText(null);
                        }
                    }
                }
            }
        }

        // Reached with an empty name when neither the parameters nor the filter supplied one.
        if (StringUtil.isNullOrEmpty(roomListName)) {
            throw ExceptionFactory.fromMessage(new MessageBuilder.Builder()
                .text("A room list email address is required when querying the Rooms table")
                .build());
        }

        roomListEmailAddress = roomListName;

        reader.setHandler(this);

        SoapRequest req = new SoapRequest(request);
        // The address fills {1} after XML escaping, so characters such as & or < cannot break the
        // envelope markup.
        String soapEnvelope = StringUtil.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
            "<soap:Envelope xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n" +
            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
            "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n" +
            "xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n" +
            "  <soap:Header>\r\n" +
            "    <t:RequestServerVersion Version=\"{0}\" />\r\n" +
            "  </soap:Header>\r\n" +
            "  <soap:Body>\r\n" +
            "   <m:GetRooms>\r\n" +
            "     <m:RoomList>\r\n" +
            "       <t:EmailAddress>{1}</t:EmailAddress>\r\n" +
            "      </m:RoomList>\r\n" +
            "    </m:GetRooms>\r\n" +
            "  </soap:Body>\r\n" +
            "</soap:Envelope>", new String[]{platform, StringUtil.escapeXml(roomListName)});

        req.setBody(soapEnvelope);

        String xml = "";
        try {
            SoapClient client = new SoapClient();

            xml = client.send(req);

            // Any content type without "xml" in it, compared in lower case, is rejected before
            // parsing.
            String contentType = req.getContentType();
            if (contentType.toLowerCase().contains("xml")) {
                reader.setContentType(contentType);
            } else {
                throw ErrorHelper.newException(ErrorCategory.DATA_SOURCE, 327685,
                    "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
            }

            // A plain substring test: a response that lacks the text NoError anywhere is treated
            // as an error, its first parsed row supplies the code and message, and this block
            // always ends by throwing.
            if (xml.indexOf("NoError") < 0) {
                columns.put("/Envelope/Body/GetRoomsResponse/ResponseCode", "ResponseCode");
                columns.put("/Envelope/Body/GetRoomsResponse/MessageText", "MessageText");
                columns.put("/Envelope/Body/GetRoomsResponse/DescriptiveLinkKey", "DescriptiveLinkKey");

                reader.setNamespacePrefix("");
                reader.mapColumns(columns, "/Envelope/Body/GetRoomsResponse", false);
                reader.parse(xml);

                // report the exchange error
                ArrayList rs = reader.getRows();

                throw ExceptionFactory.fromMessage(new MessageBuilder.Builder()
                    .format("ExchangeError [" + ((ResultRow) rs.get(0)).get("ResponseCode") + "] {0}",
                        new Object[]{((ResultRow) rs.get(0)).get("MessageText")})
                    .build());
            }

            // Success path: each Rooms/Room element becomes one row with the Id fields mapped to
            // the named columns.
            columns.put("/Envelope/Body/GetRoomsResponse/ResponseMessages/"
                + "GetRoomsResponseMessage@ResponseClass", "ResponseClass");
            columns.put("/Envelope/Body/GetRoomsResponse/ResponseCode", "ResponseCode");
            columns.put("/Envelope/Body/GetRoomsResponse/Rooms/Room/Id/Name", "Name");
            columns.put("/Envelope/Body/GetRoomsResponse/Rooms/Room/Id/EmailAddress", "EmailAddress");
            columns.put("/Envelope/Body/GetRoomsResponse/Rooms/Room/Id/RoutingType", "RoutingType");
            columns.put("/Envelope/Body/GetRoomsResponse/Rooms/Room/Id/MailboxType", "MailboxType");


            reader.mapColumns(columns, "/Envelope/Body/GetRoomsResponse/Rooms/Room", false);
            reader.parse(xml);
            reader.finish();
        } catch (Exception ex) {
            // the response may hold a SOAP fault
            if ((StringUtil.isNullOrEmpty(xml) == false) && (xml.indexOf("<s:Fault>") > -1)) {
                // The catch also receives the exceptions thrown inside the try, including the
                // ExchangeError and content-type ones, so any body containing the literal
                // <s:Fault> is reparsed here as a fault.
                columns.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
                columns.put("/Envelope/Body/Fault/faultstring", "MessageText");

                reader.setNamespacePrefix("");
                reader.mapColumns(columns, "/Envelope/Body/Fault", false);
                reader.parse(xml);

                // report the exchange error
                ArrayList rs = reader.getRows();

                throw ExceptionFactory.fromMessage(new MessageBuilder.Builder()
                    .format("ExchangeError [" + ((ResultRow) rs.get(0)).get("ResponseCode") + "] {0}",
                        new Object[]{((ResultRow) rs.get(0)).get("MessageText")})
                    .build());
            } else {
                // Failures without a recognisable fault in the body are wrapped and rethrown.
                throw ExceptionFactory.wrap(ex);
            }
        } finally {
            // Runs on success and on every failure path, so the request is always closed.
            req.close();
        }
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public void writeParameters(ActionContext parms)
            throws ConnectorException {
        // Writes back the address resolved in execute, then commits the context.
        parms.setValue("ews:roomlistemailaddress", this.roomListEmailAddress);
        parms.commit();
    }

    @Override
    public void setResults(ArrayList<ResultRow> results)
            throws ServiceException {

    }
}
