/*
 * Deletes attachments through an Exchange Web Services DeleteAttachment SOAP call and reports the
 * outcome as rows. execute reads its parameters, builds one AttachmentId element per id, posts the
 * envelope and requires an XML content type on the reply. A reply without the text NoError is
 * parsed for its response code and message, which are raised as an error. Otherwise the attachment
 * fields are mapped to records and emitted, followed by one row whose ews:Success output is true.
 * Errors during the exchange are wrapped, unless the reply holds a SOAP fault, whose code and
 * string become the error message.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class DeleteAttachmentCommand extends EwsRequestBuilder implements CommandInterface {
        
	@Override
	public void execute(ActionContext info) throws ProviderException {
		// Stored in the inherited params field, which the parameter reads below go through.
		params = info;

		SoapResponseReader responseProcessor = new SoapResponseReader(info);
		// The success path keeps the ews prefix; both error paths clear it before parsing.
		responseProcessor.setPrefix("ews");
		responseProcessor.setIgnoreNamespace(true);
		//Response field mapping
		Hashtable responseMap = new Hashtable();
        //Configure
     	configure();
     	if(OsUtils.isPlatformClientEnabled()){
     		OsUtils.applyPlatformClient(info, null);
     		request.addOption("UsePlatformHTTPClient=true");
     	}
     	// Configure request
     	String platform = getPlatform();
     	// Configure headers
     	String impersonationUser = params.getParameter("ImpersonationUser");
     	String impersonationType = params.getParameter("ImpersonationType");
     	// Header fragment built from the impersonation user and type, inserted at placeholder {3}
     	// of the envelope.
     	String impersonation = buildImpersonation(impersonationUser, impersonationType);

     	String attachmentIds = params.getParameter("AttachmentIDs");
     	// A comma anywhere makes comma the only delimiter; otherwise semicolon is used, so "a,b;c"
     	// is split on commas alone.
     	String delimiter = attachmentIds.contains(",") ? "," : ";";
     	String[] idArray = OsUtils.split(attachmentIds, false, delimiter);
     	String formattedIds = "";
     	for(String id : idArray){
     		// Each id is escaped and becomes its own AttachmentId line ending in CRLF; an id A&B
     		// is written as Id="A&amp;B".
     		formattedIds += "       <t:AttachmentId Id=\"" + escapeXml(id) + "\"/>\r\n";
     	}

     	boolean includeMimeContent = OsUtils.toBoolean(params.getParameter("IncludeMimeContent"), false);
     	String bodyType = params.getParameter("BodyType");
     	String shape = "";
     	OsUtils.toBoolean(params.getParameter("Overwrite"), true);
     	// The shape element is built only when MIME content is requested or a body type is given,
     	// with the body type normalised by mapBodyType.
     	if (includeMimeContent || !OsUtils.isNullOrEmpty(bodyType)) {
     		shape = OsUtils.format("<AttachmentShape>\r\n" +
                        "  <IncludeMimeContent>{0}</IncludeMimeContent>\r\n" +
            	        "  <BodyType>{1}</BodyType>\r\n" +
                        "</AttachmentShape>\r\n",
                        new String[]{includeMimeContent + "", mapBodyType(bodyType)});
     	}
     	
		RequestPost postRequest = new RequestPost(request);
		// Envelope placeholders take array entries by index: {0} is the server version, {1} the id
		// elements and {3} the impersonation header.
		postRequest.setBody(OsUtils.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n" +
            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
            "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n" +
            "  <soap:Header>\r\n" +
            "    <t:RequestServerVersion Version=\"{0}\" />\r\n" + 
            "{3}" +
            "  </soap:Header>\r\n" +
            "  <soap:Body>\r\n" +
            "   <DeleteAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\r\n" +
            "                     xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n" +
            "      <AttachmentIds>\r\n" +
            "{1}" +             
            "      </AttachmentIds>\r\n" +
            "    </DeleteAttachment>\r\n" +
            "  </soap:Body>\r\n" +
            "</soap:Envelope>",
            new String[]{platform, formattedIds, shape, impersonation}));
			
			// Declared outside the try so the catch block can test the reply text for a fault.
			String responseText = "";

			try
			{
			    // Get response
			    HttpClient httpClient = new HttpClient();
			    responseText = httpClient.post(postRequest);
			    String responseContentType = postRequest.getContentType();
			    // Case-insensitive substring test: text/xml; charset=utf-8 passes, while text/html
			    // raises error 327685, which the catch block below then handles.
			    if(responseContentType.toLowerCase().contains("xml")){
			        responseProcessor.setContentType(responseContentType);
			    } else {
			        throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", responseContentType); 
			    }
                
				// Any reply lacking NoError counts as a failure, and only the first record's code
				// and text are used; the error thrown here is itself caught below, so a reply that
				// also contains <s:Fault> is parsed again as a fault.
				if(responseText.indexOf("NoError") < 0){
				    responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/ResponseCode", "ResponseCode");
				    responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/MessageText", "MessageText");
                
				    // Transform
	                responseProcessor.setPrefix("");
				    responseProcessor.setMapping(responseMap, "/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage", false);
	                //Parse response
					responseProcessor.parse(responseText);
	                ArrayList rs = responseProcessor.getRecords();
					// Raise error
	                throw ErrorMessageBuilder.fromMessage(new MessageBuilder.Builder()
	        		    .setMessage("ExchangeError [" + ((RecordSet) rs.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) rs.get(0)).getValue("MessageText"))
	        		    .build());     			
				}
				// Success mapping: ResponseClass and ResponseCode come from the response message,
				// and the remaining fields come from each FileAttachment element, which is the
				// repeat path set below.
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage@ResponseClass", "ResponseClass");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/ResponseCode", "ResponseCode");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/AttachmentId@Id", "AttachmentId");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/Name", "Name");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/ContentType", "ContentType");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/ContentId", "ContentId");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/ContentLocation", "ContentLocation");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/Size", "Size");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/LastModifiedTime", "LastModifiedTime");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/IsInline", "IsInline");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/IsContactPhoto", "IsContactPhoto");
				responseMap.put("/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment/Content", "Content");
                
	            // Transform
                responseProcessor.setMapping(responseMap, "/Envelope/Body/DeleteAttachmentResponse/ResponseMessages/DeleteAttachmentResponseMessage/Attachments/FileAttachment", false);
                //Parse response
                responseProcessor.parse(responseText);
                responseProcessor.emitRecords();
                // After the attachment records, one extra row is emitted carrying
                // ews:Success=true.
                info.setOutput("ews:Success", "true");
                info.emitRow();
			}
			catch(Exception ex)
			{
			    // Without reply text, or without <s:Fault> in it, the caught exception is wrapped
			    // unchanged; otherwise the fault code and string are parsed into the error
			    // message.
			    if(OsUtils.isNullOrEmpty(responseText) || responseText.indexOf("<s:Fault>") <= -1){
					throw ErrorMessageBuilder.wrap(ex);
				} else {
				    responseMap.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
				    responseMap.put("/Envelope/Body/Fault/faultstring", "MessageText");
                
				    // Transform
	                responseProcessor.setPrefix("");
				    responseProcessor.setMapping(responseMap, "/Envelope/Body/Fault", false);
	                //Parse response
					responseProcessor.parse(responseText);
	                ArrayList rs = responseProcessor.getRecords();
					// Raise error
	                throw ErrorMessageBuilder.fromMessage(new MessageBuilder.Builder()
	        		    .setMessage("ExchangeError [" + ((RecordSet) rs.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) rs.get(0)).getValue("MessageText"))
	        		    .build());
    			}     			
			}
			finally
			{
	 			// Runs on every path, including the errors thrown above, so the request is always
	 			// closed.
	 			postRequest.close();	     			
			}
	}
	private String mapBodyType(String bodyType) throws ProviderException 	{
	    // Empty or null gives Best; best and html match case-insensitively to Best and HTML, and
	    // anything else, such as Markdown, gives Text.
	    String type = "";
	    if(OsUtils.isNullOrEmpty(bodyType)){
	        type = "Best";
	    }else{
	        if(bodyType.equalsIgnoreCase("best")){
	            type = "Best";
	        } else if(bodyType.equalsIgnoreCase("html")){
	            type = "HTML";
	        } else {
	            type = "Text";
	        }
	    }
	    return type;
	}	

	// Escapes a value placed inside an XML attribute
	private static String escapeXml(String value) {
	    // & is replaced first so the entities added by later replacements are not escaped again: <
	    // becomes &lt;, not &amp;lt;.
	    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//CommandInterface Required Methods
	@Override
	public String getVersionSuffix(){
		return "";
	}
}
