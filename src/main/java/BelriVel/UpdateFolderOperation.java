/*
 * Updates one Exchange folder through an EWS UpdateFolder SOAP call. execute reads the folder
 * inputs, builds the SetFolderField list in buildUpdates, fills an envelope template and sends it.
 * A reply containing NoError yields the folder's new Id and ChangeKey as output, while an error
 * response or SOAP fault becomes an ExchangeError exception. The same pathTable and reader serve
 * all three outcomes, and each branch adds its own XPath mappings.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class UpdateFolderOperation extends EwsRequestBuilder implements CommandInterface {
    @Override
    public void execute(ActionContext params) throws ConnectorException {
        // Kept on the instance because buildUpdates reads its inputs from it.
        this.params = params;
        SoapResponseReader wr = new SoapResponseReader(params);
        wr.setRootPrefix("ews");

        Hashtable pathTable = new Hashtable();
        configure();

        String responseBody = "";
        String platform;
        String impersonate;
        String updates;
        String changeKey;
        String folderId;
        String parentFolderId;
        String folderType;
        String conflictResolution;

        // When the platform HTTP client is required, the platform settings are applied and the
        // request is told to use it.
        if (StringUtil.isPlatformClientRequired()) {
            StringUtil.applyPlatformSettings(params, (String[]) null);
            request.addOption("UsePlatformHTTPClient=true");
        }

        folderType = this.params.getInput("foldername");
        parentFolderId = this.params.getInput("parentfoldername");
        // The Id and change key go into XML attribute values, so they are escaped; foldername
        // feeds the field paths instead.
        folderId = escapeXmlAttribute(this.params.getInput("folderid"));
        changeKey = escapeXmlAttribute(this.params.getInput("folderchangekey"));

        platform = getPlatform();

        impersonate = buildImpersonation(
                this.params.getInput("ImpersonationUser"),
                this.params.getInput("ImpersonationType"));

        updates = this.buildUpdates(folderType);
        conflictResolution = getConflictResolution(folderType);

        SoapRequest webRequest = new SoapRequest(request);
        // Placeholders follow the array order: {0} server version, {1} conflict attribute, {2}
        // folder Id, {3} change key, {4} the SetFolderField block and {5} the impersonation
        // header.
        webRequest.setBody(StringUtil.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n"
                + "               xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n"
                + "               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"
                + "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n"
                + "               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n"
                + "  <soap:Header>\r\n"
                + "    <t:RequestServerVersion Version=\"{0}\" />\r\n{5}"
                + "  </soap:Header>\r\n"
                + "  <soap:Body>\r\n"
                + "    <m:UpdateFolder {1}>\r\n"
                + "      <m:FolderChanges>\r\n"
                + "        <t:FolderChange>\r\n"
                + "          <t:FolderId Id=\"{2}\" ChangeKey=\"{3}\"/>\r\n"
                + "          <t:Updates>\r\n{4}"
                + "          </t:Updates>\r\n"
                + "        </t:FolderChange>\r\n"
                + "      </m:FolderChanges>\r\n"
                + "    </m:UpdateFolder>\r\n"
                + "  </soap:Body>\r\n"
                + "</soap:Envelope>\r\n",
                new String[]{platform, conflictResolution, folderId, changeKey, updates, impersonate}));

        try {
            responseBody = new SoapClient().send(webRequest);
            String contentType = webRequest.getContentType();
            // A reply that is not XML is rejected before any parsing.
            if (!contentType.toLowerCase().contains("xml")) {
                throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 0x50005,
                        "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
            }

            wr.setContentType(contentType);
            // Success is decided by the text NoError anywhere in the body; the folder's Id and
            // ChangeKey attributes are mapped to the FolderId and ChangeKey outputs.
            if (responseBody.indexOf("NoError") >= 0) {
                String folderPath;
                folderPath = StringUtil.format("/Envelope/Body/UpdateFolderResponse/ResponseMessages/UpdateFolderResponseMessage/Folders/{0}/FolderId",
                        new String[]{"Folder"});
                pathTable.put(folderPath + "@Id", "FolderId");
                pathTable.put(folderPath + "@ChangeKey", "ChangeKey");
                wr.mapPaths(pathTable, folderPath, false);
                wr.parse(responseBody);
                wr.writeOutput();
            } else {
                // Otherwise the first response message's ResponseCode and MessageText are read,
                // with the ews prefix dropped, and thrown as an ExchangeError.
                pathTable.put("/Envelope/Body/UpdateFolderResponse/ResponseMessages/UpdateFolderResponseMessage/ResponseCode", "ResponseCode");
                pathTable.put("/Envelope/Body/UpdateFolderResponse/ResponseMessages/UpdateFolderResponseMessage/MessageText", "MessageText");
                wr.setRootPrefix("");
                wr.mapPaths(pathTable, "/Envelope/Body/UpdateFolderResponse/ResponseMessages/UpdateFolderResponseMessage", false);
                wr.parse(responseBody);
                ArrayList temp = wr.getRecords();
                throw ExceptionFactory.fromInfo(new ErrorInfo.Builder()
                        .setMessage("ExchangeError [" + ((RecordSet) temp.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) temp.get(0)).getValue("MessageText"))
                        .build());
            }
        } catch (Exception ex) {
            // The exception from the error branch above also lands here. When the body holds a
            // SOAP fault, it is replaced by one built from faultcode and faultstring; otherwise
            // the caught exception is wrapped.
            if (!StringUtil.isNullOrEmpty(responseBody) && responseBody.indexOf("<s:Fault>") > -1) {
                pathTable.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
                pathTable.put("/Envelope/Body/Fault/faultstring", "MessageText");
                wr.setRootPrefix("");
                wr.mapPaths(pathTable, "/Envelope/Body/Fault", false);
                wr.parse(responseBody);
                ArrayList temp = wr.getRecords();
                throw ExceptionFactory.fromInfo(new ErrorInfo.Builder()
                        .setMessage("ExchangeError [" + ((RecordSet) temp.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) temp.get(0)).getValue("MessageText"))
                        .build());
            } else {
                throw ExceptionFactory.wrap(ex);
            }
        } finally {
            // Runs on success and failure alike: affected rows are set to 1 and output is
            // committed before the request is closed.
            this.params.setOutput("@affectedrows", "1");
            this.params.commit();
            webRequest.close();
        }
    }

    //Builds the SetFolderField updates from the field inputs.
    private String buildUpdates(String folderName) throws ConnectorException {
        // Each fieldname index i becomes a t:SetFolderField[i] entry built from the fieldvalue,
        // fieldotheruri, fieldotherxpath and fieldotherindex inputs at that same index.
        FieldBuilder updates = new FieldBuilder();
        updates.setFormatted(false);
        String folderClass = this.getItemClass(folderName);
        String tPrefix = "t";
        for (int i = 0; i < this.params.count("fieldname"); i++) {
            String data;
            String tmpElement = "t:SetFolderField[" + i + "]";
            String otherURI;
            String otherXPath;
            String otherIndex;
            String fieldName;
            String keyPath = "";
            String fieldVal;

            otherIndex = this.params.getInputAt("fieldotherindex", i);
            otherXPath = this.params.getInputAt("fieldotherxpath", i);
            otherURI = this.params.getInputAt("fieldotheruri", i);
            fieldVal = this.params.getInputAt("fieldvalue", i);
            fieldName = this.params.getInputAt("fieldname", i);
            String remainingFields = "Recurrence_Type,Recurrence_Duration";
            // A field is skipped when its name occurs anywhere in this comma list, as
            // Recurrence_Type does.
            if (remainingFields.indexOf(fieldName) < 0) {
                // Without an index the field is addressed by FieldURI; with one, by
                // IndexedFieldURI plus FieldIndex.
                if (StringUtil.isNullOrEmpty(otherIndex)) {
                    updates.put(tmpElement + "/t:FieldURI@FieldURI", otherURI);
                } else {
                    updates.put(tmpElement + "/t:IndexedFieldURI@FieldURI", otherURI);
                    updates.put(tmpElement + "/t:IndexedFieldURI@FieldIndex", otherIndex);
                }
                // The value path defaults to the folder class element. Aggregate fields add their
                // own name below it, and a given xpath replaces everything after the
                // SetFolderField step.
                data = tmpElement + "/" + folderClass;
                if (fieldName.indexOf("_Aggregate") > -1) {
                    data = data + "/" + fieldName;
                }
                //Override the location
                if (!StringUtil.isNullOrEmpty(otherXPath)) {
                    data = tmpElement + "/" + this.trimPath(folderClass, otherXPath, otherIndex);
                }
                //Trim trailing slash
                if (data.substring(data.length() - 1).equals("/")) {
                    data = data.substring(0, data.length() - 1);
                }
                //Manages the element namespace
                data = this.qualifyPath(tPrefix, folderClass, data);

                // Only the first placeholder found is handled. For {key}, keyPath keeps the text
                // before it: "X/t:A{key}/t:B" gives keyPath "X/t:A" and data "X/t:A/t:B".
                if (data.indexOf("{key}") > -1) {
                    keyPath = data.substring(0, data.indexOf("{key}"));
                    data = data.replace("{key}", "");
                } else if (data.indexOf("{rec_type}") > -1) {
                    data = data.replace("{rec_type}", this.getRecurrenceType());
                } else if (data.indexOf("{rec_dur}") > -1) {
                    data = data.replace("{rec_dur}", this.getRecurrenceDuration());
                }

                updates.put(data, fieldVal);
                // With an index, the Key attribute goes on the {key} element when there was one,
                // otherwise on the value element itself.
                if (!StringUtil.isNullOrEmpty(otherIndex)) {
                    if (!StringUtil.isNullOrEmpty(keyPath)) {
                        updates.put(keyPath + "@Key", otherIndex);
                    } else {
                        updates.put(data + "@Key", otherIndex);
                    }
                }
            }
        }
        return updates.toString();
    }

    //Manages the element namespace
    private String qualifyPath(String tPrefix, String folderClass, String path) {
        // Prefixes every step after a slash: "t:SetFolderField[0]/A/B" becomes
        // "t:SetFolderField[0]/t:A/t:B", while the first step keeps the prefix it already has.
        return path.replace("/", "/" + tPrefix + ":");
    }

    /**
     * Replaces the five XML special characters with entities, for example a&b becomes a&amp;b;
     * null passes through.
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Always returns AlwaysOverwrite, whatever the folder name.
     */
    private String getConflictResolution(String folderName) {
        return "ConflictResolution=\"AlwaysOverwrite\"";
    }

    @Override
    public String getInitialValue() {
        return "";
    }
}
