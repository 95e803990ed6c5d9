/*
 * Deletes a folder through a SOAP DeleteFolder request and reports the result. execute reads the
 * folder id, delete type and impersonation parameters, builds the envelope, sends it and checks
 * that the reply is XML. A reply without "NoError" is parsed for its response code and message and
 * raised as an error. Otherwise the response class and code attributes are parsed and processed.
 * SOAP faults are recognised in the exception handler, and the affected-row output is written and
 * the request closed on every path.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExchangeDeleteFolder extends EwsRequestBuilder implements CommandInterface {
   
   @Override
   public void execute(ActionContext params) throws ConnectorException {
      // Kept on the instance because the parameter reads below go through this.params.
      this.params = params;

      SoapResponseReader mgr = new SoapResponseReader(params); 
      mgr.setPrefix("ews");
      Hashtable map = new Hashtable();

      configure();
      
      if (OsUtils.usePlatformHttp()) {
          OsUtils.applyPlatformSettings(params, (String[]) null);
          this.request.addOption("UsePlatformHTTPClient=true");
      }
        
      // pull other request parameters
      String sDeleteType = OsUtils.defaultIfEmpty(this.params.getParam("deletetype"), "HardDelete");  
      String sFolderName = this.params.getParam("foldername");
      String sFolderId = this.params.getParam("folderid");
      
      String sPlatform = getPlatform();
      
      String impersonationHeader = buildImpersonation(this.params.getParam("ImpersonationUser"), this.params.getParam("ImpersonationType"));
      
       String knownFolderNames = "calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs";
       // A folder name, when given, must occur in the known-name list after lower-casing, e.g.
       // "Inbox" passes as "inbox"; the delete itself is addressed only by folderid.
       if (sFolderName != null && ! knownFolderNames.contains(sFolderName.toLowerCase())) {
          throw ErrorMessageBuilder.create(new ErrorDetails.Builder().message("The table name [" + sFolderName + "] is not a valid table name.").build());
       }
      
      // build the request post
      RequestPost post = new RequestPost(this.request);
      // Placeholders: {0} is the server version, {1} the delete type, {2} the folder id and {3}
      // the impersonation header inside soap:Header; the delete type and id are escaped because
      // they sit in attributes.
      String sSoapRequest = OsUtils.format(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "              xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
            "              xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" +
            "  <soap:Header>\r\n" +
            "    <t:RequestServerVersion Version=\"{0}\" />\r\n{3}" +
            "  </soap:Header>\r\n" +
            "  <soap:Body>" +
            "    <m:DeleteFolder DeleteType=\"{1}\" >" +
            "      <m:FolderIds>" +
            "        <t:FolderId Id=\"{2}\"/>" +
            "      </m:FolderIds>" +
            "    </m:DeleteFolder>" +
            "  </soap:Body>" +
            "</soap:Envelope>", new String[] { sPlatform, escapeXml(sDeleteType), escapeXml(sFolderId), impersonationHeader });
      post.setBody(sSoapRequest);
      
      // process the response
      String responseText = "";
      
      try {

         // make the request to the service
         responseText = new HttpClient().send(post);
         
         // check the response type
         String responseType = post.getContentType();
         // A non-XML content type is rejected before any parsing.
         if (!responseType.toLowerCase().contains("xml")) {
            throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", responseType);
         }
            
         mgr.setContentType(responseType);
         // Any reply lacking the text "NoError" is treated as a failure and reported with the
         // first parsed message's code and text.
         if (responseText.indexOf("NoError") < 0) {

            // set the result return paths
            map.put("/Envelope/Body/DeleteFolderResponse/ResponseMessages/DeleteFolderResponseMessage/ResponseCode", "ResponseCode");
            map.put("/Envelope/Body/DeleteFolderResponse/ResponseMessages/DeleteFolderResponseMessage/MessageText", "MessageText");
            mgr.setPrefix("");
   
            // load return data from the response text
            mgr.setPaths(map, "/Envelope/Body/DeleteFolderResponse/ResponseMessages/DeleteFolderResponseMessage", false);
            mgr.parse(responseText);
            
            ArrayList recordsMessage = mgr.getRecords();
            throw ErrorMessageBuilder.create(new ErrorDetails.Builder().format("ExchangeError [" + ((RecordSet)recordsMessage.get(0)).getValue("ResponseCode") + "] {0}",
                                             new Object[] { ((RecordSet)recordsMessage.get(0)).getValue("MessageText") }).build());
         }

         // set the result return paths
         map.put("/Envelope/Body/DeleteFolderResponse/ResponseMessages/DeleteFolderResponseMessage@ResponseClass", "ResponseClass");
         map.put("/Envelope/Body/DeleteFolderResponse/ResponseMessages/DeleteFolderResponseMessage@ResponseCode", "ResponseCode");
   
         // set the return path and parse the response data
         mgr.setPaths(map, "/Envelope/Body/DeleteFolderResponse/ResponseMessages/DeleteFolderResponseMessage", false);
         mgr.parse(responseText);
         mgr.process();
         
      } catch (Exception ex) {
         // Exceptions thrown in the try, including the error built above, land here. Unless the
         // reply text contains "<s:Fault>" they are wrapped and rethrown; otherwise the fault code
         // and string become the error.
         if (OsUtils.isNullOrEmpty(responseText) || responseText.indexOf("<s:Fault>") <= -1) {
            throw ErrorMessageBuilder.wrap(ex);
         } else {
            
            // set the result return paths
            map.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
            map.put("/Envelope/Body/Fault/faultstring", "MessageText");
            mgr.setPrefix("");
   
            // load return data from the response text
            mgr.setPaths(map, "/Envelope/Body/Fault", false);
            mgr.parse(responseText);
            
            ArrayList recordsFault = mgr.getRecords();
            throw ErrorMessageBuilder.create(new ErrorDetails.Builder().message("ExchangeError [" + ((RecordSet)recordsFault.get(0)).getValue("ResponseCode") + "] "
                                             + ((RecordSet)recordsFault.get(0)).getValue("MessageText")).build());
         }
      } finally {
         // Runs on success and failure alike, so @affectedrows is always reported as 1 and the
         // post is always closed.
         this.params.setOutput("@affectedrows", "1");
         this.params.flush();
         post.close();
      }
   }
   
   // escapes a value placed inside an XML attribute
   private static String escapeXml(String value) {
      // Null passes through. The & is replaced first so the entities added afterwards are not
      // escaped again, e.g. a<"b becomes a&lt;&quot;b.
      if (value == null) {
         return null;
      }
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
   }
   
   @Override
   public String getNamespace() {
      return "";
   }
}
