/*
 * Deletes one Exchange item through an EWS DeleteItem SOAP call. execute reads the folder, item
 * id, change key, delete type and impersonation values from the context, checks the folder name,
 * fills a SOAP template and sends it. The reply must be XML and contain NoError. Otherwise,
 * including on a SOAP fault, the response code and message are raised as an ExchangeError.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Performs EWS DeleteItem requests.
 */
public class DeleteItemCommand extends EwsRequestBuilder implements CommandInterface
{
    /**
     * Executes a DeleteItem request.
     */   
    @Override
    public void execute(ActionContext ctxt) throws ProviderException 
    {
    	// Stored first because buildDeleteType reads SendCancellationsMode from this.params.
    	this.params = ctxt;
    	
    	SoapResponseReader reader = new SoapResponseReader(ctxt);
    	// The success path keeps this "ews" root; both error paths reset the root to "" before
    	// mapping columns.
    	reader.setRoot("ews");
    	
    	Hashtable cols = new Hashtable();
    	
    	configure();
    	
    	String soap = "";
    	
    	if (StringUtil.usePlatformHttp())
    	{
       		StringUtil.configurePlatform(ctxt, null);
       		request.addOption("UsePlatformHTTPClient=true");
    	}
    	
    	// An absent or empty deletetype falls back to HardDelete, so the DeleteType attribute
    	// always has a value.
    	String deleteType = StringUtil.defaultIfEmpty(this.params.getParam("deletetype"), "HardDelete");
    	
    	String tableName = this.params.getParam("foldername");
    	String itemId = this.params.getParam("itemid");
    	String itemKey = this.params.getParam("itemchangekey");
        String platform = getPlatform();
        String deleteTypeStr = buildDeleteType(tableName,deleteType);
        String impersonation = buildImpersonation(this.params.getParam("ImpersonationUser"), this.params.getParam("ImpersonationType"));
    	

    	// With showcustomfoldersastables on, the folder check below is skipped and any name is
    	// sent. Otherwise the lowercased name is wrapped in commas and searched in a comma-wrapped
    	// list, so only whole names match: "inbox" finds ",inbox," but "box" does not.
    	boolean isShowCustomFoldersAsTables = StringUtil.toBoolean(((EngineConnection) ctxt.getObject("connection")).getProperty("showcustomfoldersastables"), false);
    	
        // Check the tableName to see if it is not in the list of reserved folder types
        if (!isShowCustomFoldersAsTables && !",calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs,".contains("," + tableName.toLowerCase() + ","))
        {
            // If the table name is invalid throw an exception
            throw ExceptionFactory.fromError(new ErrorInfo.Builder().message("The table name [" + tableName + "] is not a valid table name.").build());
    	}

    	SoapRequest soapRequest = new SoapRequest(request);
        
        // Placeholders: {0} is the server version from getPlatform, {1} the DeleteType attributes,
        // {2} and {3} the escaped item id and change key, and {4} the impersonation block inside
        // soap:Header.
        soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" +
        "  <soap:Header>\r\n    <t:RequestServerVersion Version=\"{0}\" />\r\n{4}  </soap:Header>\r\n" +       		
        "  <soap:Body>" +
        "    <m:DeleteItem {1}>" +
        "      <m:ItemIds>" +
        "        <t:ItemId Id=\"{2}\" ChangeKey=\"{3}\" />" +
        "      </m:ItemIds>" +
        "    </m:DeleteItem>" +       		
        "  </soap:Body>";
        
        soap +="</soap:Envelope>";
        soap = StringUtil.format(soap, new String[] { platform, deleteTypeStr, escapeXml(itemId), escapeXml(itemKey), impersonation});
        soapRequest.setBody(soap);
                
        String rawResponse = "";
        try
        {

            rawResponse = new SoapClient().send(soapRequest);
            
            String contentType = soapRequest.getContentType();

            // A reply whose content type does not mention xml is rejected with code 327685 before
            // any parsing.
            if (! contentType.toLowerCase().contains("xml")) 
            {
                throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
            }
            
            reader.setFormat(contentType);
            
            // A reply without the literal text NoError counts as failed. ResponseCode and
            // MessageText are read from the first DeleteItemResponseMessage and raised as
            // "ExchangeError [code] text".
            if (rawResponse.indexOf("NoError") < 0)
            {
                cols.put("/Envelope/Body/DeleteItemResponse/ResponseMessages/DeleteItemResponseMessage/ResponseCode", "ResponseCode");
                cols.put("/Envelope/Body/DeleteItemResponse/ResponseMessages/DeleteItemResponseMessage/MessageText", "MessageText");
                reader.setRoot("");
                reader.mapColumns(cols, "/Envelope/Body/DeleteItemResponse/ResponseMessages/DeleteItemResponseMessage", false);
                reader.parse(rawResponse);
                                
                ArrayList<RecordSet> rs = reader.getRows();

                throw ExceptionFactory.fromError(new ErrorInfo.Builder().message("ExchangeError [" + rs.get(0).getValue("ResponseCode") + "] "
                                                                 + rs.get(0).getValue("MessageText")).build());
            } else {
                // On success the response class and code attributes are mapped and readAll
                // consumes the rows; nothing is returned to the caller.
                cols.put("/Envelope/Body/DeleteItemResponse/ResponseMessages/DeleteItemResponseMessage@ResponseClass", "ResponseClass");
                cols.put("/Envelope/Body/DeleteItemResponse/ResponseMessages/DeleteItemResponseMessage@ResponseCode", "ResponseCode");
                reader.mapColumns(cols, "/Envelope/Body/DeleteItemResponse/ResponseMessages/DeleteItemResponseMessage", false);
                reader.parse(rawResponse);
                reader.readAll();
            }
        }
        catch (Exception ex)
        {
            // Exceptions thrown in the try, including the ExchangeError above, land here. When the
            // raw body contains "<s:Fault>", faultcode and faultstring replace them; otherwise the
            // caught exception is rethrown through fromThrowable.
            if (!StringUtil.isNullOrEmpty(rawResponse) && rawResponse.indexOf("<s:Fault>") > -1)
            {
                cols.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
                cols.put("/Envelope/Body/Fault/faultstring", "MessageText");
                reader.setRoot("");
                reader.mapColumns(cols, "/Envelope/Body/Fault", false);
                reader.parse(rawResponse);

                ArrayList<RecordSet> rs = reader.getRows();

                throw ExceptionFactory.fromError(new ErrorInfo.Builder().message("ExchangeError [" + rs.get(0).getValue("ResponseCode") + "] "
                                                                 + rs.get(0).getValue("MessageText")).build());
            }

            throw ExceptionFactory.fromThrowable(ex);
        }
        finally
        {
            // Runs on every path, so the request is closed even when an error is thrown.
            soapRequest.close();
        }

        
    	
    } 

    /**
     * Example: folder "calendar" with no SendCancellationsMode yields DeleteType="HardDelete"
     * SendMeetingCancellations="SendToNone", and "tasks" adds
     * AffectedTaskOccurrences="SpecifiedOccurrenceOnly". Any other folder gets only DeleteType,
     * and folder names match regardless of case.
     */
    private String buildDeleteType(String folderName, String deleteType) throws ProviderException
    {
        String deleteTypeStr = "DeleteType=\"" + escapeXml(deleteType) + "\"";
        String SendCancellations="";

        if (StringUtil.isNullOrEmpty(this.params.getParam("SendCancellationsMode")))
        {
            SendCancellations=" SendMeetingCancellations=\"SendToNone\"";
        } else {
            SendCancellations=" SendMeetingCancellations=\"" + escapeXml(this.params.getParam("SendCancellationsMode")) + "\"";
        }   

        String AffectedTaskOccurrences=" AffectedTaskOccurrences=\"SpecifiedOccurrenceOnly\"";

        if (StringUtil.equalsIgnoreCase(folderName, "calendar"))
        {
            deleteTypeStr = deleteTypeStr + SendCancellations;
        } else if (StringUtil.equalsIgnoreCase(folderName, "tasks"))
        {
            deleteTypeStr = deleteTypeStr + AffectedTaskOccurrences;
        }

        return deleteTypeStr;
    }
    
    
    /**
     * Escapes a value placed inside an XML attribute.
     */
    private static String escapeXml(String value)
    {
        if (value == null)
        {
            return null;
        }
        // The ampersand is replaced first so the entities produced later are not escaped twice:
        // a<"b becomes a&lt;&quot;b. A null value comes back as null.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    
   /**
    * Returns the help information for this command.
    */
   @Override
   public String getHelp() 
   {
       return "";
   }

  
}
