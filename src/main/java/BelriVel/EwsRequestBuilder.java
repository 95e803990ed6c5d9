/*
 * Builds the pieces of Exchange Web Services SOAP requests for one connector action. configure
 * must run first: it creates the shared HTTP request from the action's connection record and
 * caches params and query, and several later builders read params again. Folder, field and
 * impersonation helpers return XML fragments as strings, while the header, envelope and attachment
 * helpers return SoapElement trees. Recurrence type and duration are kept as instance state
 * between applyRecurrenceFields and their getters, which throw when a value was never set.
 */
package BelriVel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Needed because the maps and tables here are used without type arguments.
 */
@SuppressWarnings("rawtypes")
public class EwsRequestBuilder {

	public HttpRequest request;
	public ActionContext params;
	protected NativeQuery query;
	
	
	/**
	 * Stays empty until applyRecurrenceFields copies a Recurrence_Type field value;
	 * getRecurrenceType treats empty as unset and throws.
	 */
	private String recurrenceType = "";
	private String recurrenceDuration = "";

	protected HashMap fieldMap = null;	

	

	public void configure()	throws ConnectorException {
		
		RecordSet connection = params.getRecord();		

		// The request is bound to the connection record, with column configuration derived from
		// the same action params.
		request = new HttpRequest(connection, ColumnMapper.buildConfig(params));

		// The Authorization header is added only for a non-empty token, so connections without one
		// send none.
		if (!OsUtils.isNullOrEmpty(connection.getValue("token"))) {
			request.setAuthorization("Bearer " + connection.getValue("token"));
		}

		String url = params.getString("server");

		// An explicit server parameter always wins; the environment lookup runs only when it is
		// null or empty. An unknown environment or a missing connection object leaves url as it
		// was before setUrl.
		if (OsUtils.isNullOrEmpty(url)) {
            EngineConnection connectionProperties = (EngineConnection) params.getObject("connection");

			if (connectionProperties != null) {
				String env = connectionProperties.getProperty("Office365Environment");
				
				if (OsUtils.equalsIgnoreCase(env, "GLOBAL")) {
					url = "https://outlook.office365.com/EWS/Exchange.asmx";
				}
				else if (OsUtils.equalsIgnoreCase(env, "USGOVTGCC")) {
					url = "https://outlook.office365.us/EWS/Exchange.asmx";
				}
				else if (OsUtils.equalsIgnoreCase(env, "USGOVTDOD")) {
					url = "https://outlook-dod.office365.us/EWS/Exchange.asmx";
				}
				else if (OsUtils.equalsIgnoreCase(env, "CHINA")) {
					url = "https://partner.outlook.cn/EWS/Exchange.asmx";
				}
			}
		}

		request.setUrl(url);

		request.setContentType("text/xml; charset=utf-8");		

		// Only the presence of a logfile value matters; the path itself is not sent.
		if (!OsUtils.isNullOrEmpty(params.getString("logfile"))) {
			request.addHeader("TransferredRequest=On");
		}
		
		String recordtofile = params.getString("recordtofile");
		if (!OsUtils.isNullOrEmpty(recordtofile)) {
			// The value is wrapped in double quotes inside the header text.
			request.addHeader("RecordToFile=" + "\"" + recordtofile + "\"");
		}
		
		// Cached for subclasses; the cast fails if the query object has another type.
		query = (NativeQuery) params.getObject("query");


	}
	
	/**
	 * Returns DistinguishedFolderId or FolderId elements for a comma-separated path, or an empty
	 * string when nothing applies.
	 */
	public String buildFolderIds(String path, boolean distinguishedIds, String platformVersion, boolean archive, String archiveType, boolean isParent) throws ConnectorException {

		String folderIds = "";

		// The platform only selects which list of known distinguished folders is searched.
		if (OsUtils.isNullOrEmpty(platformVersion)) {
			platformVersion = "Exchange_Online";
		}
			
		if (distinguishedIds) {			
			if (archive && archiveType != null) {
				// With archive set and a type given, the archive type is returned alone and path
				// is ignored.
				return OsUtils.format("        <t:DistinguishedFolderId Id=\"{0}\"/>\r\n", new String[] { archiveType });
			}
			else {	
				// Older Exchange versions know fewer distinguished folders
				String all = (isModernExchange(platformVersion)) ?
						"calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs" :
						"calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,publicfoldersroot";
				
				boolean found = false;

				// The outer loop walks the known list, so output follows that list's order: path
				// "inbox,calendar" yields calendar first, then inbox.
				for (String knownFolder : OsUtils.split(all, false, ',')) {
					for (String folder : OsUtils.split(path, false, ',')) {
						// Matching is by prefix: "inbox" matches "inbox", while "archive" prefixes
						// several known names and is emitted once for each.
						if (knownFolder.startsWith(folder)) {	
							found = true;
							// With a shared mailbox email set, each id is written as an element
							// with a nested Mailbox instead of the self-closing form.
							if (!OsUtils.isNullOrEmpty(params.getString("sharedmailboxemail"))) {
								folderIds += "        <t:DistinguishedFolderId Id=\""+ folder +"\">\n"+
										"\t   <t:Mailbox>\n"+
										"\t     <t:EmailAddress>"+params.getString("sharedmailboxemail")+"</t:EmailAddress>\n"+
										"\t   </t:Mailbox>\n"+
										"        </t:DistinguishedFolderId>\n";
							}
							else {
								folderIds += OsUtils.format("        <t:DistinguishedFolderId Id=\"{0}\"/>\r\n", new String[] { folder });
							}
							// Each known folder contributes at most one id, the first path entry
							// that prefixes it.
							break;
						}
					}
				}
				
				// When no entry matched and the caller asks for a parent, a root is used: the
				// archive type, archivemsgfolderroot, or msgfolderroot.
				if (!found && isParent) {
					if (archive) {
						
						if (!OsUtils.isNullOrEmpty(archiveType))
							folderIds += OsUtils.format("        <t:DistinguishedFolderId Id=\"{0}\"/>\r\n", new String[] { archiveType });
						else
							folderIds += OsUtils.format("        <t:DistinguishedFolderId Id=\"{0}\"/>\r\n", new String[] { "archivemsgfolderroot" });
					}
					else {
						folderIds += OsUtils.format("        <t:DistinguishedFolderId Id=\"{0}\"/>\r\n", new String[] { "msgfolderroot" });
					}
				}
			}
		}
		else {
			// Non-distinguished ids are copied verbatim, one FolderId per comma-separated entry.
			for (String s : OsUtils.split(path, false, ',')) {
				folderIds += OsUtils.format("        <t:FolderId Id=\"{0}\"/>\r\n", new String[] { s });
			}
		}
		
		return folderIds;
	}

	/**
	 * Both values must be non-empty, otherwise the result is an empty string. connectingId becomes
	 * the element name, so ("user", "PrimarySmtpAddress") gives
	 * <t:PrimarySmtpAddress>user</t:PrimarySmtpAddress>.
	 */
	public String buildImpersonation(String emailAddress, String connectingId) {
		return (!OsUtils.isNullOrEmpty(emailAddress) && !OsUtils.isNullOrEmpty(connectingId)) ?
				OsUtils.format("    <t:ExchangeImpersonation>\r\n      <t:ConnectingSID>\r\n        <t:{0}>{1}</t:{0}>\r\n      </t:ConnectingSID>\r\n    </t:ExchangeImpersonation>\r\n", new String[] { connectingId, emailAddress }) : "";
	}


	
	protected String getTraversal() throws ConnectorException {
		// Defaults to Shallow; the check below is case-sensitive, so "deep" is rejected.
		String traversal = OsUtils.valueOrDefault(params.getString("traversal"), "Shallow");
		
		if (!(traversal.equals("Shallow") || traversal.equals("Deep") || traversal.equals("SoftDeleted"))) {
			throw ErrorMessageBuilder.createException(new ErrorMessage.Builder().setText("Traversal must be be one of [\"Shallow\", \"Deep\", \"SoftDeleted\"].").build());
		}
		
		return traversal;
	}
	
	
	/**
	 * Builds FieldURI or IndexedFieldURI elements for fields chosen by the select list. In effect
	 * the loop runs whenever select is non-empty; a null or empty select yields an empty string.
	 */
	public String buildFieldUris(final ActionContext params) throws ConnectorException{

		final String select = params.getString("select");

		final String fieldUri = "          <t:FieldURI FieldURI=\"{0}\" />\r\n";

		final String indexedFieldUri = "          <t:IndexedFieldURI FieldURI=\"{0}\" FieldIndex=\"{1}\" />\r\n";

		String fieldUris = "";

		final String selectLower=select == null ? "" : select.toLowerCase();

		if ((selectLower.indexOf("itemid") > 0 && selectLower.indexOf("itemchangekey") > 0 && selectLower.length() > "itemid".length() + ",".length() + "itemchangeky".length())
				|| (selectLower.indexOf("itemid") > 0 && selectLower.length() > "itemid".length())
				|| (selectLower.indexOf("itemchangekey") > 0 && selectLower.length() > "itemchangekey".length())
				|| (selectLower.length() > 0)) {
			for (int i = 0; i < params.getCount("fieldname"); i++) {

				String fieldname = params.getValueAt("fieldname", i).toLowerCase();
				String fielduri = params.getValueAt("fielduri", i);
				String fieldindex = params.getValueAt("fieldindex", i);

				// A field is taken when it has a URI and select is "*" or contains the lowercased
				// field name as a substring, so select "subject" also picks a field named "sub".
				if (!OsUtils.isNullOrEmpty(params.getValueAt("fielduri", i)) && 
						(selectLower.equals("*") || (selectLower.indexOf(fieldname) > -1))) {

					if (OsUtils.isNullOrEmpty(params.getValueAt("fieldindex", i))) {
						// Searching the text built so far keeps each identical element to a single
						// copy when several fields share a URI.
						if ((fieldUris.indexOf(OsUtils.format(fieldUri, new String[] { params.getValueAt("fielduri", i) }))) < 0) {
							fieldUris += OsUtils.format(fieldUri, new String[] { params.getValueAt("fielduri", i) });
						}
					}
					else {
						// Indexed fields are deduplicated on the URI and index pair, so one URI
						// with two indexes yields two elements.
						if (fieldUris.indexOf(OsUtils.format(indexedFieldUri, new String[] { params.getValueAt("fielduri", i), params.getValueAt("fieldindex", i) })) < 0) {
							fieldUris += OsUtils.format(indexedFieldUri, new String[] { params.getValueAt("fielduri", i), params.getValueAt("fieldindex", i) });
						}
					}
				}

			}
		}

		return fieldUris;
	}

	/**
	 * Cuts input down to the part from the first occurrence of position followed by "/", then
	 * drops the first bracketed segment when folderName is non-empty. Example: position "Items",
	 * input "/x/Items/Message[1]/y" gives "Items/Message/y". Input must contain that text, or
	 * substring(-1) throws.
	 */
	public String trimPath(String position, String input, String folderName) {

		String xPath = input.substring(input.indexOf(position + "/"));

		int posStart = xPath.indexOf("[");
		int posEnd = xPath.indexOf("]");

		// A bracket at index 0 is left in place because posStart must be greater than zero.
		if (posStart > 0 && posEnd > 0 && !OsUtils.isNullOrEmpty(folderName)) {
			return xPath.substring(0, posStart) + xPath.substring(posEnd + 1);
		}
		else {
			return xPath;
		}
	}

	/**
	 * Check order matters: any name starting with "calendar" is a CalendarItem before the
	 * "contact" substring test, and only exact "tasks" or "folders" match; everything else is
	 * Message.
	 */
	public String getItemClass(String type) {
		if (type.toLowerCase().startsWith("calendar"))
			return "CalendarItem";
		else if (type.toLowerCase().indexOf("contact") > -1)
			return "Contact";
		else if (type.toLowerCase().equals("tasks"))
			return "Task";
		else if (type.toLowerCase().equals("folders"))
			return "Folder";
		else 
			return "Message";			
	}

	/**
	 * Only the three calendar names listed here map to CalendarItem, unlike getItemClass;
	 * Calendar_ModifiedOccurrences gets the deeper occurrence path.
	 */
	public String getItemPath(String objectName) {
		if (objectName.toLowerCase().equals("calendar") || 
				objectName.toLowerCase().equals("calendar_requiredattendees") ||
				objectName.toLowerCase().equals("calendar_optionalattendees")) {
			return "/Items/CalendarItem";
		}
		else if (objectName.toLowerCase().equals("contacts")) {
			return "/Items/Contact";
		}
		else if (objectName.toLowerCase().equals("tasks")) {
			return "/Items/Task";
		}
		else if (objectName.toLowerCase().equals("folders")) {
			return "/Folders/Folder";
		}
		else if (OsUtils.equalsIgnoreCase(objectName, "Calendar_ModifiedOccurrences")) {
			return "/Items/CalendarItem/ModifiedOccurrences/Occurrence";
		}
		else {
			return "/Items/Message";
		}
	}	
	
	public void applyRecurrence(ActionContext params, String objectName) throws ConnectorException {
		// An empty option sends applyRecurrenceFields down the branch that scans field values.
		applyRecurrenceFields(params, objectName, "");
	}
 
	public void applyRecurrenceFields(ActionContext params, String objectName, String calendarOption) throws ConnectorException {					
		// When several fields share the name, the last one wins. The other branch leaves the
		// stored recurrence values untouched and acts only for object names "Calendar" or "Tasks",
		// matched case-sensitively.
		if (OsUtils.isNullOrEmpty(calendarOption)) {
			for (int i = 0; i < params.getCount("fieldname"); i++) {
				if (OsUtils.equalsIgnoreCase(params.getValueAt("fieldname", i) , "Recurrence_Type")) {
					setRecurrenceType(params.getValueAt("fieldvalue", i));
				}
				else if (OsUtils.equalsIgnoreCase(params.getValueAt("fieldname", i) , "Recurrence_Duration")) {
					setRecurrenceDuration(params.getValueAt("fieldvalue", i));
				}
			}				
		}				
		else {
			Hashtable subElements = new Hashtable();	
			SoapResponseReader qe = new SoapResponseReader(params);
			
			if (objectName.equals("Calendar")) {
				subElements.put("", "rec_type");
				subElements.put("", "rec_dur");
				
				qe.parse(subElements, "", false);
			}
			else if (objectName.equals("Tasks")) {
				subElements.put("", "rec_type");
				subElements.put("", "rec_dur");
				
				qe.parse(subElements, "", false);
			}	
		}
	}
	
	public void setRecurrenceType(String value) {
		recurrenceType = value;
	}

	public void setRecurrenceDuration(String value) {
		recurrenceDuration = value;
	}	

	/**
	 * Callers must have run applyRecurrenceFields with a Recurrence_Type field first.
	 */
	public String getRecurrenceType() throws ConnectorException {
		if (OsUtils.isNullOrEmpty(recurrenceType)) {
			throw ErrorMessageBuilder.createException(new ErrorMessage.Builder().setText("Recurrence_Type field must be set.").build());
		}

		return recurrenceType;
	}

	/**
	 * Throws in the same way when no Recurrence_Duration value was stored.
	 */
	public String getRecurrenceDuration() throws ConnectorException {
		if (OsUtils.isNullOrEmpty(recurrenceDuration)) {
			throw ErrorMessageBuilder.createException(new ErrorMessage.Builder().setText("Recurrence_Duration field must be set.").build());
		}

		return recurrenceDuration;
	}
	
	/**
	 * Any version not in the five legacy names, including the default "Exchange_Online", counts as
	 * modern; the comparison is case-insensitive.
	 */
	private boolean isModernExchange(String version) {
		
		String ver = version.toLowerCase();
		
		if (ver.equals("exchange2007") || ver.equals("exchange2007_sp1") || ver.equals("exchange2010") || ver.equals("exchange2010_sp1") || ver.equals("exchange2010_sp2")) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * SendMail uses the t: prefix for the container, other methods the m: prefix. Each
	 * comma-separated name is read and base64-encoded into one FileAttachment; blank names are
	 * skipped.
	 */
	protected SoapElement buildAttachments(final String fileNames, final String methodName) throws ConnectorException {

		SoapElement attachmentsElement;
		
		if (OsUtils.equalsIgnoreCase(methodName, "SendMail"))
			attachmentsElement = new SoapElement("t:Attachments");
		else
			attachmentsElement = new SoapElement("m:Attachments");		

		String filenames[] = OsUtils.splitByString(fileNames, ",");

		for (String filename : filenames)
		{
			try
			{
				byte[] bytes = null;

				if (OsUtils.hasText(filename))
				{

					// A wildcard name is split into its parent directory and a glob on the file
					// name; relative names resolve against the working directory through
					// getAbsoluteFile.
					if (OsUtils.containsWildcard(filename))
					{
						// The files of the folder whose names match the wildcard pattern
						java.io.File pattern = new java.io.File(filename).getAbsoluteFile();
						java.nio.file.DirectoryStream<java.nio.file.Path> fileNamePatterns = java.nio.file.Files.newDirectoryStream(pattern.getParentFile().toPath(), pattern.getName());

						for (java.nio.file.Path match : fileNamePatterns)
						{
							String fileNamePattern = match.toString();
							if (OsUtils.hasText(fileNamePattern))
							{
								 bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(fileNamePattern));

								attachmentsElement.addChild(buildFileAttachment(OsUtils
										.getFileName(fileNamePattern), OsUtils.encodeBase64(bytes),methodName));
							}
						}
						fileNamePatterns.close();
					}
					else
					{
						bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(filename));

						String encoded = OsUtils.encodeBase64(bytes);

						String fileName = OsUtils.getFileName(filename);

						attachmentsElement.addChild(buildFileAttachment(fileName, encoded,methodName));
					}
				}
			}
			catch (IOException e)
			{
				// An IOException on one name is logged and the loop moves on, so an unreadable
				// file is left out of the result.
				ErrorMessageBuilder.logError(e);
			}
		}

		return attachmentsElement;
	}

	/**
	 * Child order follows the addChild calls: for SendMail, IsInline and IsContactPhoto (both
	 * "false") come before Name and Content.
	 */
	protected SoapElement buildFileAttachment(String fileName, String encodedString, String methodName) throws ConnectorException
	{
		SoapElement fileAttachmentElement = new SoapElement("t:FileAttachment");
		SoapElement fileNameElement = new SoapElement("t:Name");
		SoapElement encodedStringElement = new SoapElement("t:Content");

		fileNameElement.setText(fileName);
		encodedStringElement.setText(encodedString);
		
		if (OsUtils.equalsIgnoreCase(methodName,"SendMail")){
			SoapElement isInlineElement = new SoapElement("t:IsInline");
			SoapElement isContactPhotoElement = new SoapElement("t:IsContactPhoto");
			isInlineElement.setText("false");
			isContactPhotoElement.setText("false");
			fileAttachmentElement.addChild(isInlineElement);
			fileAttachmentElement.addChild(isContactPhotoElement);
		}
		fileAttachmentElement.addChild(fileNameElement);
		fileAttachmentElement.addChild(encodedStringElement);



		return fileAttachmentElement;
	}
	
	/**
	 * RequestServerVersion is always present. Impersonation is added only when both ID and type
	 * are non-empty, built the same way as the string from buildImpersonation.
	 */
	protected SoapElement buildSoapHeader(String exchangeVersion, String connectingID, String connectingIDType) throws ConnectorException {
		
		SoapElement soapHeaderElement  = new SoapElement("soap:Header");
		SoapElement requestServerVersionElement = new SoapElement("t:RequestServerVersion");
		SoapElement exchangeImpersonationElement = null;
		SoapElement connectingSIDElement = null;
		SoapElement connectingIdTypeElement = null;
		
		
		requestServerVersionElement.setAttribute("Version", exchangeVersion);
		soapHeaderElement.addChild(requestServerVersionElement);		

		if (!OsUtils.isNullOrEmpty(connectingID) && 
				!OsUtils.isNullOrEmpty(connectingIDType))
		{
			exchangeImpersonationElement = new SoapElement("t:ExchangeImpersonation");
			connectingSIDElement = new SoapElement("t:ConnectingSID");
			connectingIdTypeElement = new SoapElement("t:" + connectingIDType);

			connectingIdTypeElement.setText(connectingID);
			connectingSIDElement.addChild(connectingIdTypeElement);
			exchangeImpersonationElement.addChild(connectingSIDElement);
			soapHeaderElement.addChild(exchangeImpersonationElement);
		}
		
		return soapHeaderElement;
	}	
	
	/**
	 * Declares the xsi, m, t and soap prefixes that the other builders use in element names.
	 */
	protected SoapElement buildSoapEnvelope() throws ConnectorException {
		SoapElement soapEnvelopeElement = new SoapElement("soap:Envelope");
		soapEnvelopeElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		soapEnvelopeElement.setAttribute("xmlns:m", "http://schemas.microsoft.com/exchange/services/2006/messages");
		soapEnvelopeElement.setAttribute("xmlns:t", "http://schemas.microsoft.com/exchange/services/2006/types");
		soapEnvelopeElement.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

		return soapEnvelopeElement;
	}
	
	
	/**
	 * Returns "code. message" from the first record at node when its response class is Error, for
	 * example "X. Y", otherwise doesntExist unchanged, including when the body gives no records.
	 */
	protected String checkResponse(String node, SoapResponseReader qe, String responseBody, String doesntExist) throws ConnectorException {

		SoapResponseReader dt = new SoapResponseReader(params);
		dt.parse(new Hashtable(), node, true);
		dt.setContent(responseBody);

		ArrayList<RecordSet> records = dt.getRecords();

		if (records.size() > 0) {
			if (OsUtils.equalsIgnoreCase(records.get(0).getValue("_@responseclass"), "Error")) {
				return records.get(0).getValue("responsecode") + ". " + records.get(0).getValue("messagetext");
			}
		}

		return doesntExist;
	}	

	
	/**
	 * Maps xpath joined with each non-empty aggregate path to the field name, e.g.
	 * "/Items/Message" plus "/From" gives the key "/Items/Message/From". A repeated key keeps the
	 * later field.
	 */
	public Hashtable mapAggregatePaths(String xpath) throws ConnectorException {
		Hashtable aggregateMap = new Hashtable();
		
		
		for (int i = 0; i < params.getCount("fieldname"); i++) {
			
			
			String fieldxpath = params.getValueAt("fieldaggregatexpath", i);			
			
			if (!OsUtils.isNullOrEmpty(fieldxpath)) {
				aggregateMap.put(xpath + fieldxpath, params.getValueAt("fieldname", i));
			}
		}						
				
		return aggregateMap;
	}

	protected String getPlatform() throws ConnectorException {
		String exchangeVersion = params.getString("platform");
		// An empty platform or one matching Exchange_Online case-insensitively is sent as
		// Exchange2013_SP1; any other value passes through unchanged.
		if (OsUtils.isNullOrEmpty(exchangeVersion) || OsUtils.matchesIgnoreCase(exchangeVersion, "Exchange_Online")) {
			exchangeVersion = "Exchange2013_SP1";
		}
		
		return exchangeVersion;
	}

}
