/*
 * Sends an existing Exchange item through an EWS SendItem SOAP request and maps the reply's
 * response class, code and message text into records. execute reads the item id, change key,
 * impersonation and save-folder parameters, builds the envelope, posts it with SoapClient and
 * checks that the reply is XML. When anything fails and the reply holds a SOAP fault, the fault
 * code and text are re-read and thrown as an ExchangeError message; other failures are rethrown
 * wrapped.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class SendItemCommand extends EwsRequestBuilder implements CommandInterface {
    /**
     * Base XPath of the response message; each suffix added to the field map becomes one output
     * field.
     */
    private static String RESPONSE_XPATH = "/Envelope/Body/SendItemResponse/ResponseMessages/SendItemResponseMessage";

    @Override
    public void execute(ActionContext params) throws ConnectorException {
        // The context is stored on the instance and configure runs before this.request is used
        // below.
        this.params = params;
        SoapResponseReader reader = new SoapResponseReader(params); // use this to parse soap

        reader.setNamespace("ews");
        Hashtable fields = new Hashtable();
        SoapRequest soapRequest;
        this.configure();

        if (StringUtil.isPlatformHttpClient())
        {
            StringUtil.loadPlatformLibraries(params, (String[]) null);
            this.request.addOption("UsePlatformHTTPClient=true");
        }

        String platform = this.getPlatform();
        String toImpersonate = this.buildImpersonation(this.params.getParameter("ImpersonationUser"), this.params.getParameter("ImpersonationType"));
        // Saving defaults to true and archive mode to false; the archive table name is read only
        // in archive mode.
        boolean saveItemToFolder = StringUtil.parseBoolean(this.params.getParameter("saveItemToFolder"), true);
        boolean isArchive = StringUtil.parseBoolean(this.params.getParameter("useinplacearchive"), false);
        String archiveName = null;
        if (isArchive) {
            archiveName = StringUtil.defaultString(this.params.getSettings().getValue("ArchiveTableName"), null);
        }
        boolean showCustomFolders = StringUtil.parseBoolean(((EngineConnection)params.getObject("connection")).getValue("showcustomfoldersastables"), false);
        String savedItemFolder = "";
        if(saveItemToFolder) {
            // The folder defaults to SentItems and is lowercased only for the well-known lookup.
            savedItemFolder = StringUtil.defaultString(this.params.getParameter("saveditemfolder"), "SentItems");
            String searchString = savedItemFolder.toLowerCase();
            // Checks the name against the comma list three ways: ",x," for middle entries, a
            // trailing ",x" for the last and a leading "x," for the first. Example: "Inbox"
            // matches as ",inbox,", "calendar" by the prefix test; a custom name such as
            // "Projects" matches none and keeps its original casing.
            boolean isWellKnown = ("calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs".indexOf("," + searchString + ",") > -1  ||
                    "calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs".endsWith("," + searchString)  ||
                    "calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs".startsWith(searchString + ","));
            if(isWellKnown) {
                savedItemFolder = searchString;
            }
            // When saving is off, savedItemFolder stays empty, so {4} in the envelope adds nothing
            // and SaveItemToFolder is "false".
            savedItemFolder = StringUtil.format("      <m:SavedItemFolderId>\r\n{0}      </m:SavedItemFolderId>\r\n", new String[] { this.buildFolderIds(savedItemFolder, isWellKnown, this.params.getParameter("platform"), isArchive, archiveName, showCustomFolders) });

        }

        String itemId = this.params.getParameter("itemid");
        String itemChangeKey = this.params.getParameter("itemchangekey");

        soapRequest = new SoapRequest(request);
        // Placeholders: {0} server version, {1} lowercase save flag, {2} and {3} item id and
        // change key, {4} saved-folder element, {5} impersonation header.
        soapRequest.setBody(StringUtil.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \r\n" +
                "               xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \r\n" +
                "               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" \r\n" +
                "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n" +
                "               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" >\r\n" +
                "  <soap:Header>\r\n" +
                "    <t:RequestServerVersion Version=\"{0}\" />\r\n" +
                "{5}" +
                "  </soap:Header>\r\n" +
                "  <soap:Body>\r\n" +
                "    <m:SendItem SaveItemToFolder=\"{1}\">\r\n" +
                "      <m:ItemIds>\r\n" +
                "        <t:ItemId Id=\"{2}\" ChangeKey=\"{3}\" />\r\n" +
                "      </m:ItemIds>\r\n" +
                "{4}" +
                "    </m:SendItem>\r\n" +
                "  </soap:Body>\r\n" +
                "</soap:Envelope>", new String[] { platform, (saveItemToFolder+"").toLowerCase(), itemId, itemChangeKey, savedItemFolder, toImpersonate}));

        String responseText = "";
        
        try {
            responseText = new SoapClient().send(soapRequest);
            // The content type is checked after sending; anything without "xml" throws error
            // 327685.
            String contentType = soapRequest.getContentType();
            if (!contentType.toLowerCase().contains("xml")) {
                throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
            }

            reader.load(contentType);
            fields.put(RESPONSE_XPATH + "@ResponseClass", "ResponseClass");
            fields.put(RESPONSE_XPATH + "/ResponseCode", "ResponseCode");
            fields.put(RESPONSE_XPATH + "/MessageText", "MessageText");
           
            // The field map must be added before read and finish produce the records.
            reader.addFieldMap(fields, RESPONSE_XPATH, false);
            reader.read(responseText);
            reader.finish();
            
        } catch (Exception e) {
           
            // On a fault the same fields table is extended with fault paths and parsed with no
            // namespace; the first record supplies the code and text of the thrown ExchangeError.
            if (!StringUtil.isNullOrEmpty(responseText) && responseText.indexOf("<s:Fault>") > -1) {
                fields.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
                fields.put("/Envelope/Body/Fault/faultstring", "MessageText");
                reader.setNamespace("");
                reader.addFieldMap(fields, "/Envelope/Body/Fault", false);
                reader.read(responseText);
                ArrayList rs = reader.getRecords();
                throw ExceptionFactory.create((new ErrorInfo.Builder()).message("ExchangeError [" + ((RecordSet)rs.get(0)).getValue("ResponseCode") + "] " + ((RecordSet)rs.get(0)).getValue("MessageText")).build());
            } else {
                throw ExceptionFactory.create((Throwable) e);
            }
        } finally {
            // Runs on success and on every thrown path.
            soapRequest.close();
        }

    }

    @Override
    public String getOperationName() {
        return "";
    }
}
