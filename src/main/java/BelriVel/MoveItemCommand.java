/*
 * Moves one Exchange item into another folder with an Exchange Web Services MoveItem SOAP call.
 * execute reads the target folder display name, the item id, the change key and the impersonation
 * parameters. A folder name on the built-in list of well-known folders is sent as a
 * DistinguishedFolderId. Any other name is resolved by lookupFolderId, which runs an
 * ExchangeFolderQuery filtered on display name and returns a FolderId. The body comes from a
 * format template filled with XML-escaped arguments. The reply is read through XPaths into
 * ResponseClass, ResponseCode, MessageText and the moved item's new ItemId and ChangeKey; if
 * reading fails and the reply holds a SOAP fault, the fault code and text become the error.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class MoveItemCommand extends EwsRequestBuilder implements CommandInterface	{
	@Override
	public String getDefaultVersion() {	
		return null;
	}

	@Override
	public void execute(ActionContext ac) 
	throws ConnectorException {
		// params is the inherited field that the rest of execute reads parameters from and
		// finishes at the end.
		params = ac;
		SoapResponseReader srr = new SoapResponseReader(ac);
		srr.setNamespace("ews");
		
		SoapRequest httpRequest;
		
		String payLoad;
		String[] formatArgs;
		String soapResponse;
		Hashtable<String, String> xpathTable = new Hashtable<String, String>();
		String soapVersion;
	
		// Runs before anything uses request, which receives the platform option and then backs the
		// SoapRequest built below.
		configure();
		if (OsUtils.usePlatformHttpClient()) {
			OsUtils.initPlatform(ac, (String[])null);
			request.addOption("UsePlatformHTTPClient=true");
		}
		soapResponse = "";	
		// Fills the RequestServerVersion attribute, placeholder {0} of the template.
		soapVersion = getPlatform();
		String paramNewParentFolder = "";
		String paramNewParentSuffix = "";


		// A missing display name becomes empty, which leaves folderIsDistinguished false and sends
		// execution to the FolderId lookup.
		String folderName = OsUtils.valueOrDefault(params.getParameter("folderdisplayname"), "");


		boolean folderIsDistinguished = false;


		// well-known folders are addressed by DistinguishedFolderId, others by a looked-up FolderId
		if (!OsUtils.isNullOrEmpty(folderName)) {
			paramNewParentFolder = folderName.toLowerCase();
			// The list is comma-separated, so three checks cover a middle, last or first entry:
			// "inbox" matches ",inbox,", "adminauditlogs" matches the ending ",adminauditlogs",
			// and "calendar" matches the start "calendar,". Commas are required around the name,
			// so a fragment such as "box" matches nothing. The name is lowercased first, so
			// "Inbox" also matches.
			folderIsDistinguished = ("calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs".indexOf("," + paramNewParentFolder + ",") > -1 || "calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs".endsWith("," + paramNewParentFolder) ||  "calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs".startsWith(paramNewParentFolder + ","));
		}
		String itemId = params.getParameter("itemid");
		String changeKey = params.getParameter("itemchangekey");
		// The result fills placeholder {5} in the SOAP header and is inserted unescaped, unlike
		// the other arguments.
		String impersonation = buildImpersonation(params.getParameter("ImpersonationUser"), params.getParameter("ImpersonationType"));
		httpRequest = new SoapRequest(request);
		if (folderIsDistinguished) {
			// Placeholders: {0} server version, {1} folder id element name, {2} folder id, {3}
			// item id, {4} change key, {5} impersonation header.
			payLoad = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
			"               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\n" +  
			"               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\n" +  
			"               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +  
			"  <soap:Header>\n" + 
			"    <t:RequestServerVersion Version=\"{0}\" />\r\n" + 
			"{5}" +
			"  </soap:Header>\n" + 
			"  <soap:Body>\n" + 
			"    <m:MoveItem>\n" + 
			"      <m:ToFolderId>\n" + 
			"        <t:{1} Id=\"{2}\" />\n" + 
			"      </m:ToFolderId>\n" + 
			"      <m:ItemIds>\n" + 
			"        <t:ItemId Id=\"{3}\"\n" + 
			"                  ChangeKey=\"{4}\" />\n" + 
			"      </m:ItemIds>\n" + 
			"    </m:MoveItem>\n" + 
			"  </soap:Body>\n" + 
			"</soap:Envelope>";
			// A well-known folder is sent by its lowercased name, so "SentItems" becomes
			// Id="sentitems".
			formatArgs = new String[] {
					soapVersion,
					"DistinguishedFolderId",
					xmlEscape((paramNewParentFolder + paramNewParentSuffix).toLowerCase()),
					xmlEscape(itemId),
					xmlEscape(changeKey),
					impersonation	};
			httpRequest.setBody(OsUtils.format(payLoad, formatArgs));
		}
		else {
			// Throws when no folder with that display name exists, so no move request is sent.
			String folderId = lookupFolderId(ac, soapVersion);
			payLoad = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
			"               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\n" +  
			"               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\n" +  
			"               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +  
			"  <soap:Header>\n" + 
			"    <t:RequestServerVersion Version=\"{0}\" />\r\n" + 
			"{5}" +
			"  </soap:Header>\n" + 
			"  <soap:Body>\n" + 
			"    <m:MoveItem>\n" + 
			"      <m:ToFolderId>\n" + 
			"        <t:{1} Id=\"{2}\" />\n" + 
			"      </m:ToFolderId>\n" + 
			"      <m:ItemIds>\n" + 
			"        <t:ItemId Id=\"{3}\"\n" + 
			"                  ChangeKey=\"{4}\" />\n" + 
			"      </m:ItemIds>\n" + 
			"    </m:MoveItem>\n" + 
			"  </soap:Body>\n" + 
			"</soap:Envelope>";
			formatArgs = new String[] {
					soapVersion,
					"FolderId",
					xmlEscape(folderId + ""),
					xmlEscape(itemId),
					xmlEscape(changeKey),
					impersonation	};
			httpRequest.setBody(OsUtils.format(payLoad, formatArgs));
		}
		try {
			soapResponse = new SoapClient().send(httpRequest);
			String contentType = httpRequest.getContentType();
			// A reply whose content type lacks "xml" in any case is rejected with code 327685.
			// That exception is thrown inside the try, so it still passes through the fault check
			// below.
			if (!contentType.toLowerCase().contains("xml"))
				throw ErrorHelper.create(
						ErrorCategory.DATA_SOURCE, 327685, 
						"Invalid XML markup. Expected xml, but instead found "
						+ "[{0}].", contentType);
			srr.setContentType(contentType);
			// Each XPath maps to an output column name, and rows are rooted at
			// MoveItemResponseMessage, one per response message.
			xpathTable.put("/Envelope/Body/MoveItemResponse/ResponseMessages/MoveItemResponseMessage@ResponseClass", "ResponseClass");
			xpathTable.put("/Envelope/Body/MoveItemResponse/ResponseMessages/MoveItemResponseMessage/ResponseCode", "ResponseCode");
			xpathTable.put("/Envelope/Body/MoveItemResponse/ResponseMessages/MoveItemResponseMessage/MessageText", "MessageText");
			xpathTable.put("/Envelope/Body/MoveItemResponse/ResponseMessages/MoveItemResponseMessage/Items/Message/ItemId@Id", "ItemId");
			xpathTable.put("/Envelope/Body/MoveItemResponse/ResponseMessages/MoveItemResponseMessage/Items/Message/ItemId@ChangeKey", "ChangeKey");
			srr.setXPaths(xpathTable, "/Envelope/Body/MoveItemResponse/ResponseMessages/MoveItemResponseMessage", false);
			srr.load(soapResponse);
			srr.read();
			}
		catch (Exception ex) {
			// The fault check looks for the literal "<s:Fault>" in the raw text, so an empty
			// reply, such as after a failed send, skips straight to wrapping the original
			// exception.
			if (!OsUtils.isNullOrEmpty(soapResponse) && (soapResponse.indexOf("<s:Fault>") > -1)) {
				xpathTable.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
				xpathTable.put("/Envelope/Body/Fault/faultstring", "MessageText");
				// The namespace is cleared so the fault XPaths, which have no prefix, can match.
				srr.setNamespace("");
				srr.setXPaths(xpathTable, "/Envelope/Body/Fault", false);
				srr.load(soapResponse);
				
				ArrayList rr = null;
				rr = srr.getRows();
				// The message takes the form "ExchangeError [code] text", built from the first
				// fault row.
				throw ExceptionFactory.create(new ErrorInfo.Builder()
				.message("ExchangeError [" + 
						((RecordSet)rr.get(0)).getValue("ResponseCode") + "] " + 
						((RecordSet)rr.get(0)).getValue("MessageText")).build());
			}
			throw ExceptionFactory.wrap(ex);
		} finally {
			// The request is closed whether sending and parsing succeed or fail.
			httpRequest.close();
		}
		// Reached only when no exception was thrown, so a failed move never finishes the context.
		params.finish();
	}

	public String lookupFolderId(ActionContext ac, String soapVersion) 
	throws ConnectorException {
	String folderId = "";
	
	// The query record starts from the context's configuration, so folderdisplayname is read from
	// those settings rather than from params.
	RecordSet inputRecord = ac.createRecord();
	OsUtils.applySettings(ac.getConfig(), inputRecord, false);
	inputRecord.setValue("foldername", OsUtils.valueOrDefault(inputRecord.getValue("folderdisplayname"), ""));
	inputRecord.setValue("select", "DisplayName,FolderId");
	// Deep traversal searches subfolders as well as the top level.
	inputRecord.setValue("traversal", "Deep");
	// Each field is given in three lists in the same order: its name, its XPath in the reply and
	// its EWS field URI. DisplayName comes first, then FolderId.
	inputRecord.setValue("fieldname#", "DisplayName");
	inputRecord.setValue("fieldname#", "FolderId");
	inputRecord.setValue("fieldotherxpath#", "/Folders/Folder/DisplayName");

	inputRecord.setValue("fieldotherxpath#", "/Folders/Folder/FolderId@Id");
	inputRecord.setValue("fielduri#", "folder:DisplayName");
	inputRecord.setValue("fielduri#", "folder:FolderId");
	// The filter is an IsEqualTo restriction on folder:DisplayName. The name inside it is
	// XML-escaped because it is pasted into markup.
	inputRecord.setValue("filter", "<t:IsEqualTo><t:FieldURI FieldURI=\"folder:DisplayName\" />" + 
		"<t:FieldURIOrConstant><t:Constant Value=\"" + xmlEscape(OsUtils.valueOrDefault(inputRecord.getValue("folderdisplayname"), "")) + "\" /></t:FieldURIOrConstant>" +
	"</t:IsEqualTo>");
	RecordSet[] pagedQueryResult = 
		ac.execute(new ExchangeFolderQuery(), inputRecord);
	
	
	// Every row with a display name overwrites folderId, so when several folders share the name,
	// the last row's id wins.
	for (int k = 0; k < pagedQueryResult.length; k++) {
		if (!OsUtils.isNullOrEmpty(pagedQueryResult[k].getValue("displayname")))
			folderId = pagedQueryResult[k].getValue("folderid@id");
	}
	// An empty id means no row matched.
	if (OsUtils.equalsIgnoreCase(folderId, "")) {
		 throw ExceptionFactory.create(new ErrorInfo.Builder()
		 .message("The folder specified, does not exist.").build());
	}
	return folderId;
}

	/**
	 * Replaces the five XML special characters with entities, so a"b&c becomes a&quot;b&amp;c. A
	 * null input returns null.
	 */
	private static String xmlEscape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
}
