/*
 * Updates one Exchange item through an EWS UpdateItem SOAP call and maps the returned item id and
 * change key to output columns. execute reads the item id, change key, folder and impersonation
 * parameters. It builds the Updates block either as a replacement attendee list or from the
 * per-field parameter arrays through buildUpdates, then adds UpdateItem attributes chosen by
 * folder in buildSendOptions. It posts the envelope and parses the reply. A reply without NoError,
 * or one holding a SOAP fault, becomes an ExchangeError carrying the server's code and text.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class EwsUpdateItemAction extends EwsRequestBuilder implements CommandInterface {
    /**
     * Set only by buildUpdates when a field named BodyType is present; execute validates it after
     * buildUpdates returns, so the check must stay after that call.
     */
    private String bodyType = "";

    @Override
    public void execute(ActionContext actionContext) throws ConnectorException {
        // Stored in the params field that buildUpdates and buildSendOptions read, so it must be
        // set before either of them runs.
        params = actionContext;

        SoapResponseReader soapResponseReader = new SoapResponseReader(actionContext);
        soapResponseReader.setNamespace("ews");

        // One XPath-to-column map shared by the success, error-response and fault branches;
        // whichever branch runs fills it before calling mapFields.
        Hashtable ht = new Hashtable();

        configure();

        if (OsUtils.isPlatform()) {
            OsUtils.prepare(params, (String[]) null);

            request.addHeader("UsePlatformHTTPClient=" + true);
        }

        String fldName = params.getParameter("foldername");
        String itemId = params.getParameter("itemid");
        String chngKey = params.getParameter("itemchangekey");
        String reqVersion = getPlatform();

        String impuser = params.getParameter("ImpersonationUser");
        String imptype = params.getParameter("ImpersonationType");
        String impersonation = buildImpersonation(impuser, imptype);

        String updElms = "";

        // OsUtils.format fills the placeholders from the array built at the post: {0} server
        // version, {1} UpdateItem attributes, {2} item id, {3} change key, {4} update elements,
        // {5} impersonation header.
        String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n               xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n  <soap:Header>\r\n    <t:RequestServerVersion Version=\"{0}\" />\r\n{5}  </soap:Header>\r\n  <soap:Body>\r\n    <m:UpdateItem {1}>\r\n      <m:ItemChanges>\r\n        <t:ItemChange>\r\n          <t:ItemId Id=\"{2}\" ChangeKey=\"{3}\"/>\r\n          <t:Updates>\r\n{4}          </t:Updates>\r\n        </t:ItemChange>\r\n      </m:ItemChanges>\r\n    </m:UpdateItem>\r\n  </soap:Body>\r\n</soap:Envelope>\r\n";

        // Only Calendar and Tasks folders get applyRecurrence, and it runs before buildUpdates
        // resolves any {rec_type} or {rec_dur} markers.
        if (OsUtils.matches(fldName, "Calendar") || OsUtils.matches(fldName, "Tasks")) {
            applyRecurrence(params, fldName);
        }

        String fields = "";
        // Attendee-table updates replace the whole attendee list in one SetItemField instead of
        // per-field updates; totalattendees must parse as an integer or parseInt throws
        // NumberFormatException.
        if (OsUtils.toBoolean(params.getParameter("isAttendeesTable"), false)) {
            int recrd = Integer.parseInt(params.getParameter("totalattendees"));
            int i = 0;

            String elename = "RequiredAttendees";
            // A table name containing "iona" targets OptionalAttendees; every other name targets
            // RequiredAttendees.
            if (params.getParameter("tablename").contains("iona")) {
                elename = "OptionalAttendees";
            }

            fields = "            <t:SetItemField>\r\n              <t:FieldURI FieldURI=\"calendar:" + elename + "\" />\r\n              <t:CalendarItem>\r\n                <t:" + elename + ">\r\n";
            // One Attendee per index from 0 to totalattendees-1, each reading the indexed name and
            // emailaddress; totalattendees=2 gives two Attendee elements, and 0 gives an empty
            // list.
            while (i < recrd) {
                fields
                        += "                  <t:Attendee>\r\n                    <t:Mailbox>\r\n                      <t:Name>" + escapeXml(params.getParameter("name", i)) + "</t:Name>\r\n                      <t:EmailAddress>" + escapeXml(params.getParameter("emailaddress", i)) + "</t:EmailAddress>\r\n                    </t:Mailbox>\r\n                  </t:Attendee>\r\n";
                i++;
            }

            updElms = fields + "                </t:" + elename + ">\r\n              </t:CalendarItem>\r\n            </t:SetItemField>\r\n";
            // The change key is dropped here: the attribute text ChangeKey="{3}" is reduced to
            // {3}, which format then fills with the empty chngKey, so ItemId carries only Id.
            chngKey = "";
            soapRequest = soapRequest.replace("ChangeKey=\"{3}\"", "{3}");
        } else {
            // buildUpdates must run before the BodyType check below, because it is what sets
            // bodyType.
            updElms = buildUpdates(fldName);

            if (!OsUtils.isEmpty(bodyType)) {
                // Only the exact strings HTML and Text pass, so a different case such as html is
                // rejected.
                if (!bodyType.equals("HTML") && !bodyType.equals("Text")) {
                    throw ErrorMessageBuilder.create(new ErrorMessage.Builder()
                            .message("Invalid value for BodyType. Allowed values are 'HTML' or 'Text'.")
                            .build());
                }
            }
        }

        String sendOptions = buildSendOptions(fldName);

        RequestPost post = new RequestPost(request);

        post.setBody(OsUtils.format(soapRequest, new String[]{reqVersion, sendOptions, escapeXml(itemId), escapeXml(chngKey), updElms, impersonation}));

        HttpClient client = null;
        String response = "";
        try {
            client = new HttpClient();
            response = client.send(post);
            String contentType = post.getContentType();

            /**
             * Check for valid xml before going further.
             */
            if (!contentType.toLowerCase().contains("xml")) {
                // A non-XML content type fails here with a data-source error before any XPath
                // mapping is attempted.
                throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685,
                        "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
            }

            soapResponseReader.load(contentType);

            /**
             * Map fields to column and return records.
             */
            if ((response).indexOf("NoError") < 0) {
                // Any response lacking the text NoError counts as a failure: the ResponseCode and
                // MessageText of UpdateItemResponseMessage are mapped and thrown as "ExchangeError
                // [code] text".
                String path = "/Envelope/Body/UpdateItemResponse/ResponseMessages/UpdateItemResponseMessage/ResponseCode";
                ht.put(path, "ResponseCode");

                path = "/Envelope/Body/UpdateItemResponse/ResponseMessages/UpdateItemResponseMessage/MessageText";
                ht.put(path, "MessageText");

                // mapFields and setResponse must both run before getRecords, and only the first
                // record is read.
                soapResponseReader.setNamespace("");
                soapResponseReader.mapFields(ht, "/Envelope/Body/UpdateItemResponse/ResponseMessages/UpdateItemResponseMessage", false);
                soapResponseReader.setResponse(response);

                ArrayList results = soapResponseReader.getRecords();
                throw ErrorMessageBuilder.create(new ErrorMessage.Builder()
                        .message("ExchangeError [" + ((RecordSet) results.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) results.get(0)).getValue("MessageText"))
                        .build());
            } else {
                // The folder's item class names the Items child; if getItemClass returned Message,
                // the path would be .../Items/Message/ItemId, whose Id and ChangeKey attributes
                // become the ItemId and ChangeKey columns.
                String strname = getItemClass(fldName);

                String baseXPath = OsUtils.format("/Envelope/Body/UpdateItemResponse/ResponseMessages/UpdateItemResponseMessage/Items/{0}/ItemId", new String[]{strname});
                ht.put(baseXPath + "@Id", "ItemId");
                ht.put(baseXPath + "@ChangeKey", "ChangeKey");
                soapResponseReader.mapFields(ht, baseXPath, false);
                soapResponseReader.setResponse(response);
                soapResponseReader.finish();
            }

        } catch (Exception e) {
            // Every exception from the try lands here, including the ExchangeError thrown above.
            // If the response holds <s:Fault>, its faultcode and faultstring are reported instead;
            // otherwise the exception is wrapped by ErrorMessageBuilder.
            if (!OsUtils.isEmpty(response) && response.indexOf("<s:Fault>") > -1) {
                String path = "/Envelope/Body/Fault/faultcode";
                ht.put(path, "ResponseCode");

                path = "/Envelope/Body/Fault/faultstring";
                ht.put(path, "MessageText");

                soapResponseReader.setNamespace("");
                soapResponseReader.mapFields(ht, "/Envelope/Body/Fault", false);
                soapResponseReader.setResponse(response);

                ArrayList results = soapResponseReader.getRecords();
                throw ErrorMessageBuilder.create(new ErrorMessage.Builder()
                        .message("ExchangeError [" + ((RecordSet) results.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) results.get(0)).getValue("MessageText"))
                        .build());
            } else {
                throw ErrorMessageBuilder.create(e);
            }
        } finally {
            // Runs on every path, including each rethrow above.
            post.release();
        }
    }

    // Escapes text placed between XML tags or in attribute values of the request.
    private static String escapeXml(String value) {
        // Null passes through; & is replaced first so the entities added by later replacements are
        // not escaped twice, e.g. a<b&c becomes a&lt;b&amp;c.
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds the Updates body from the parallel fieldname, fieldvalue, fieldotheruri,
     * fieldotherindex and fieldotherxpath arrays, one ItemField element per position hv. Paths and
     * values go into ht keyed by XPath, while order keeps insertion order because Hashtable has
     * none.
     */
    private String buildUpdates(String tablename) throws ConnectorException {
        XmlWriter xml = new XmlWriter();
        ArrayList order = new ArrayList();

        Hashtable ht = new Hashtable();

        xml.setIndent(false);

        String rootNode = getItemClass(tablename);
        ArrayList list = new ArrayList();
        for (int hv = 0; hv < params.getParameterCount("fieldname"); hv++) {
            boolean hasKey = false;

            String key = "";
            String element = "";

            String fieldindex = params.getParameter("fieldotherindex", hv);
            String fieldxpath = params.getParameter("fieldotherxpath", hv);
            String fielduri = params.getParameter("fieldotheruri", hv);
            String fieldvalue = params.getParameter("fieldvalue", hv);
            String fname = params.getParameter("fieldname", hv);

            element = "t:SetItemField[" + hv + "]";
            // Captured by field name, not URI, for execute's BodyType validation.
            if (OsUtils.matches(fname, "BodyType")) {
                bodyType = fieldvalue;
            }

            boolean deleteUpdate = false;
            // An empty value turns this position into a DeleteItemField, which gets the field URI
            // but no value element.
            if (OsUtils.isEmpty(fieldvalue)) {
                element = "t:DeleteItemField[" + hv + "]";
                deleteUpdate = true;
            }

            // Recurrence_Type and Recurrence_Duration fields produce no update element of their
            // own here.
            if (!OsUtils.matches(fname, "Recurrence_Type") && !OsUtils.matches(fname, "Recurrence_Duration")) {
                // Without an index a plain FieldURI is written; with one, IndexedFieldURI carries
                // both the URI and the FieldIndex.
                if (OsUtils.isEmpty(fieldindex)) {
                    String path = element + "/t:FieldURI@FieldURI";

                    ht.put(path, fielduri);
                    order.add(path);
                } else {
                    String path = element + "/t:IndexedFieldURI@FieldURI";

                    ht.put(path, fielduri);
                    order.add(path);

                    path = element + "/t:IndexedFieldURI@FieldIndex";

                    ht.put(path, fieldindex);
                    order.add(path);
                }

                if (!deleteUpdate) {
                    // The value path starts as element/rootNode; an _Aggregate field name is
                    // appended, and a non-empty fieldotherxpath replaces the whole path through
                    // trimPath.
                    String fieldXPath = element + "/" + rootNode;

                    if (fname.indexOf("_Aggregate") > -1) {
                        fieldXPath += "/" + fname;
                    }
                    if (!OsUtils.isEmpty(fieldxpath)) {
                        fieldXPath = element + "/" + trimPath(rootNode, fieldxpath, fieldindex);
                    }

                    // Drops one trailing slash so the last segment is the value node, e.g. A/B/
                    // becomes A/B.
                    if (fieldXPath.substring(fieldXPath.length() - 1).equals("/")) {
                        fieldXPath = fieldXPath.substring(0, fieldXPath.length() - 1);
                    }

                    // Only one marker is handled per path. {key} splits the path: A/B/{key}C gives
                    // key A/B/ and path A/B/C.
                    if (fieldXPath.indexOf("{key}") > -1) {
                        key = fieldXPath.substring(0, fieldXPath.indexOf("{key}"));
                        fieldXPath = fieldXPath.replace("{key}", "");
                    } else if (fieldXPath.indexOf("{rec_type}") > -1) {
                        fieldXPath = fieldXPath.replace("{rec_type}", getRecurrenceType());
                    } else if (fieldXPath.indexOf("{rec_dur}") > -1) {
                        fieldXPath = fieldXPath.replace("{rec_dur}", getRecurrenceDuration());
                    }

                    // A [@Key= predicate in fieldotherxpath sets key to the path up to its first
                    // ], so @Key later lands on that node.
                    if (!OsUtils.isEmpty(fieldxpath) && fieldxpath.indexOf("[@Key=") > -1) {
                        key = element + "/" + trimPath(rootNode, fieldxpath.substring(0, fieldxpath.indexOf("]") + 1), fieldindex);
                    }

                    // Merges into an earlier update when an earlier FieldRef shares segments, this
                    // field has no index and the URI matches. This position's FieldURI is removed,
                    // each shared segment gets [0], and the ItemField index becomes the earlier
                    // one, so the value is written inside that update.
                    for (FieldRef fld : ((ArrayList<FieldRef>) list)) {
                        ArrayList results = fld.findMatchingSegments(fieldXPath);
                        if (results.size() > 0) {
                            if (OsUtils.isEmpty(fieldindex) && OsUtils.matches(fld.getFieldUri(), fielduri)) {
                                ht.remove(element + "/t:FieldURI@FieldURI");
                                for (String seg : ((ArrayList<String>) results)) {
                                    fieldXPath = OsUtils.replace(fieldXPath, "/" + seg, "/" + seg + "[" + 0 + "]");
                                }

                                fieldXPath = prefixPath("t", rootNode, OsUtils.replace(fieldXPath, "ItemField[" + hv + "]", "ItemField[" + fld.getIndex() + "]"));
                                ht.put(fieldXPath, fieldvalue);
                                order.add(fieldXPath);
                                hasKey = true;
                            }
                        }
                    }

                    // Otherwise this position starts its own update; it is remembered in list so
                    // later fields can merge into it.
                    if (!hasKey) {
                        list.add(new FieldRef(fieldXPath, fielduri, hv));
                        element = prefixPath("t", rootNode, fieldXPath);
                        ht.put(element, fieldvalue);
                        order.add(element);

                        // Indexed fields get @Key set to fieldindex, on the key node when one was
                        // found, else on the value node itself.
                        if (!OsUtils.isEmpty(fieldindex)) {
                            if (!OsUtils.isEmpty(key)) {
                                ht.put(prefixPath("t", rootNode, key) + "@Key", fieldindex);
                                order.add(prefixPath("t", rootNode, key) + "@Key");
                            } else {
                                ht.put(element + "@Key", fieldindex);
                                order.add(element + "@Key");
                            }
                        }
                    }
                }
            }
        }

        // Writes in insertion order and skips any path that a merge removed from ht.
        for (String key : ((ArrayList<String>) order)) {
            if (ht.containsKey(key)) {
                xml.addElement(key, (String) ht.get(key));
            }
        }

        // SetItemField elements that came out with no content are stripped from the result.
        return OsUtils.replace(xml.toString(), "<t:SetItemField></t:SetItemField>", "");
    }

    /**
     * Adds the prefix after every slash, e.g. t:SetItemField[0]/Contact/Body becomes
     * t:SetItemField[0]/t:Contact/t:Body; the first segment keeps its own prefix.
     */
    private String prefixPath(String po, String rootNode, String adjustedXPath) {
        String prefix = "/" + po + ":";
        return adjustedXPath.replace("/", prefix);
    }

    /**
     * Returns the attributes for the UpdateItem element; ConflictResolution="AlwaysOverwrite" is
     * always present. For an Inbox folder the result is ConflictResolution="AlwaysOverwrite"
     * MessageDisposition="SaveOnly".
     */
    private String buildSendOptions(String fldName) throws ServiceException {
        String meetingInvite = "";
        String messageDisposition = "";
        String conflictResolution = "ConflictResolution=\"AlwaysOverwrite\"";
        String msgState = "";

        msgState = " MessageDisposition=\"SaveOnly\"";

        meetingInvite = (OsUtils.isEmpty(params.getParameter("sendmeetinginvitations")) ? " SendMeetingInvitationsOrCancellations=\"SendToNone\""
                : " SendMeetingInvitationsOrCancellations=\"" + escapeXml(params.getParameter("sendmeetinginvitations")) + "\"");
        messageDisposition = msgState;
        msgState = "";

        // Calendar, or any name containing attendees, gets the invitation option (SendToNone when
        // the parameter is empty); contacts and tasks get nothing more; every other folder gets
        // MessageDisposition="SaveOnly".
        if (OsUtils.matches(fldName, "calendar") || fldName.toLowerCase().contains("attendees")) {
            msgState += meetingInvite;
        } else if (OsUtils.matches(fldName, "contacts") || OsUtils.matches(fldName, "tasks")) {
            // nothing
        } else {
            msgState += messageDisposition;
        }

        return (conflictResolution + msgState);
    }

    @Override
    public String getCommandName() {
        return "";
    }

    /**
     * An utility class to store fields with its corresponding XPATH.
     *
     */
    class FieldRef {
        /**
         * Stored with backslashes turned into slashes, then compared segment by segment against
         * later paths.
         */
        private String path;
        private String parentName;
        private String fieldUri;
        /**
         * Position hv of this update, which later merged fields take as their ItemField index.
         */
        private int index;

        public FieldRef(String path, String fieldUri, int index) {
            this.path = OsUtils.replace(path, "\\", "/");
            this.parentName = parentSegment();
            this.fieldUri = fieldUri;
            this.index = index;
        }

        public String getFieldUri() {
            return fieldUri;
        }

        public int getIndex() {
            return index;
        }

        private String parentSegment() {
            String[] items = this.path.split("/");
            // Second-to-last segment; a path with fewer than two segments would throw
            // ArrayIndexOutOfBoundsException, though buildUpdates always passes at least
            // element/rootNode.
            return items[items.length - 2];
        }

        public ArrayList<String> findMatchingSegments(String path2) {
            ArrayList matches = new ArrayList();

            path2 = OsUtils.replace(path2, "\\", "/");
            // Drops the other path's first segment, the ItemField element, so differing ItemField
            // indexes are not compared; with no slash, indexOf gives -1 and the whole path is
            // kept.
            path2 = path2.substring(path2.indexOf("/") + 1);

            String[] items = this.path.split("/");
            String[] items2 = path2.split("/");

            // Adds each segment of this path once for every segment of the other that it matches,
            // so repeated names can appear twice; t:SetItemField[0]/Contact/PhysicalAddresses
            // against t:SetItemField[3]/Contact/PhysicalAddresses yields Contact and
            // PhysicalAddresses.
            for (String item : items) {
                String[] as = items2;
                int n = as.length;
                int n2 = 0;
                while (n2 < n) {
                    String item2 = as[n2];
                    if (OsUtils.matches(item, item2)) {
                        matches.add(item);
                    }
                    n2++;
                }
            }

            return matches;
        }
    }

}
