package BelriVel;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Command that downloads one or more attachments through the EWS GetAttachment operation,
 * either into the attachment folder or to the output stream given in the parameters.
 */
public class GetAttachmentOperation extends EwsRequestBuilder implements CommandInterface {

    public GetAttachmentOperation() {
    }

    /**
     * Builds one GetAttachment SOAP request for all the IDs and sends it. Each returned attachment
     * is written into AttachmentFolder, or the first one is written to stream:FileStream. When
     * neither is given, nothing is written.
     */
    @Override
    public void execute(ActionContext parms) throws ConnectorException {

        // save init params
        params = parms;

        // setup the response reader (which handles parsing and response record usage)
        SoapResponseReader responseReader = new SoapResponseReader(parms);
        // The later reads of "ews:name" and "ews:content" depend on this prefix being used.
        responseReader.setPrefix("ews");
        responseReader.setUsePrefix(true);

        // prep
        Hashtable rootElements = new Hashtable();

        // This runs before RequestPost is built from request, so the option added below is part of
        // the request that gets sent.
        configure();
        if (OsUtils.isPlatformHttpClientEnabled()) {
            OsUtils.configurePlatformHttpClient(parms, (String[]) null);
            request.addOption("UsePlatformHTTPClient=true");
        }

        // Is streaming enabled?
        // (Streams are used to write out the attachment stream from the server.)
        OutputStream os = (OutputStream) parms.getObject("stream:FileStream");

        // flag
        boolean streamRequest = os != null;

        // Platform.
        String ewsPlatform = getPlatform();

        //  Define the impersonation.
        String impersonate = buildImpersonation(params.getParam("ImpersonationUser"), params.getParam("ImpersonationType"));

        //  Attachment ID(s).
        String attachmentID = params.getParam("AttachmentIDs");
        // Get attachment IDs array.
        String[] attachmentIDs = OsUtils.split(attachmentID, false,
                (attachmentID.contains(",") ? "," : ";"));

        // Attachment Folder.
        String attachmentFolder = params.getParam("AttachmentFolder");

        // A stream can carry only one attachment's bytes, and the stream branch writes record 0
        // only. So several IDs require a folder.
        if (attachmentIDs.length > 1) {
            //  Folder is required and stream is not supported
            // for getting multiple attachments
            if (streamRequest) {
                throw ErrorMessageBuilder.fromMessage(new MessageBuilder.Builder().code(400)
                        .message("Stream is not supported for multiple attachments download")
                        .build());
            }
            if (OsUtils.isEmpty(attachmentFolder)) {
                throw ErrorMessageBuilder.fromMessage(new MessageBuilder.Builder().code(400)
                        .message("AttachmentFolder is required when downloading multiple attachments.")
                        .build());
            }
        }
        String attIDs = "";
        //  Build the attachment ID elements.
        for (String anAttachmentIDs : attachmentIDs) {
            // IDs are escaped because they sit inside a quoted attribute; an unescaped '"' would
            // end the attribute early.
            attIDs += "<t:AttachmentId Id=\"" + escapeXml(anAttachmentIDs) + "\"/>\r\n";
        }
        // Attachment IDs.
        String arg = "<AttachmentIds>\r\n" + attIDs + "</AttachmentIds>\r\n";

        // Include Mime Content.
        boolean includeMimeContent = OsUtils.toBoolean(params.getParam("IncludeMimeContent"), false);
        // Body Type.
        String bodyType = params.getParam("BodyType");
        // Defaulting including attachment shape
        String sAttShape = "";
        // Overwrite flag
        boolean overwrite = OsUtils.toBoolean(params.getParam("Overwrite"), true);

        // Check for Attachment Shape definition.
        if (includeMimeContent || !OsUtils.isEmpty(bodyType)) {
            // AttachmentShape is sent only when something was asked for. {0} becomes "true" or
            // "false", and an empty BodyType is sent as Best.
            sAttShape = OsUtils.format("<AttachmentShape>\r\n" +
                            "  <IncludeMimeContent>{0}</IncludeMimeContent>\r\n" +
                            "  <BodyType>{1}</BodyType>\r\n" +
                            "</AttachmentShape>\r\n",
                    new String[]{includeMimeContent + "", mapBodyType(bodyType)});
        }

        // Complete request, build service URI connection string.
        RequestPost rpost = new RequestPost(request);

        // the soap body
        String soapRequestBody = OsUtils.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n" +
                        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
                        "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n" +
                        "  <soap:Header>\r\n" +
                        "    <t:RequestServerVersion Version=\"{0}\" />\r\n" +
                        "{3}" +
                        "  </soap:Header>\r\n" +
                        "  <soap:Body>\r\n" +
                        "    <GetAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\r\n" +
                        "    xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n" +
                        "      {1}" +
                        "      {2}" +
                        "    </GetAttachment>\r\n" +
                        "  </soap:Body>\r\n" +
                        "</soap:Envelope>",
                new String[]{ewsPlatform, arg, sAttShape, impersonate});

        // The body is fixed before send; the header placeholder {3} holds the impersonation block.
        rpost.setBody(soapRequestBody);

        // send the soap message
        String response = "";
        try {
            // do it with our app specific client
            HttpClient client = new HttpClient();
            // The content type is read from rpost only after send has returned.
            response = client.send(rpost);

            // get the content type
            String ct = rpost.getContentType();

            //  Only XML responses are accepted.
            if (!ct.toLowerCase().contains("xml"))
                throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685,
                        "Invalid XML markup. Expected xml, but instead found [{0}].",
                        ct);

            // Set the content type so we can parse that.
            responseReader.setContentType(ct);

            // Bail if an error
            //  If we find no indication of success (NoError)
            //  then generate an error.
            if ((response.indexOf("NoError")) < 0) {


                // Builds up the mapping work and gets the data out
                rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/ResponseCode", "ResponseCode");
                rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/MessageText", "MessageText");
                // Set the mapping
                responseReader.setPrefix("");
                // The prefix is cleared so the error records are read as plain "ResponseCode" and
                // "MessageText". Success is judged only by whether "NoError" appears anywhere in
                // the body.
                responseReader.setMapping(rootElements,
                        "/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage", false);
                // parse the data
                responseReader.parse(response);

                // Throw an error w/ the Exchange error code and message.
                ArrayList rs = responseReader.getRecords();

                // Only the first response message is reported, even when several IDs were
                // requested.
                throw ErrorMessageBuilder.fromMessage(new MessageBuilder.Builder().message(
                                "ExchangeError [" + ((RecordSet) rs.get(0)).getValue("ResponseCode") + "] "
                                        + ((RecordSet) rs.get(0)).getValue("MessageText"))
                        .build());
            }

            // Builds up the mapping work and gets the data out
            // For the attributes...
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage@ResponseClass", "ResponseClass");
            // rootElements is still empty here, because the error branch above always throws.
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/ResponseCode", "ResponseCode");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/AttachmentId@Id", "AttachmentId");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/Name", "Name");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/ContentType", "ContentType");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/ContentId", "ContentId");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/ContentLocation", "ContentLocation");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/Size", "Size");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/LastModifiedTime", "LastModifiedTime");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/IsInline", "IsInline");
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/IsContactPhoto", "IsContactPhoto");
            // Content carries the base64 attachment bytes that are decoded when writing.
            rootElements.put("/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment/Content", "Content");
            // Set the mapping
            responseReader.setMapping(rootElements,
                    "/Envelope/Body/GetAttachmentResponse/ResponseMessages/GetAttachmentResponseMessage/Attachments/FileAttachment", false);
            // parse the data
            responseReader.parse(response);

            responseReader.process();

            // Write into the attachment folder when one is given.
            if (!OsUtils.isEmpty(attachmentFolder)) {

                // Confirm paths are legal.
                ((Connection) parms.getObject("connection")).checkPermission("diskio", "GetAttachment");

                // Format the parent folder.
                if (!attachmentFolder.endsWith(java.io.File.separator))
                    attachmentFolder += java.io.File.separator;

                // The local file path.
                String filePath;
                // Write the content of the attachment(s)
                for (int i = 0; i < responseReader.getRecords().size(); i++) {
                    // Keeps only the last path segment of the server-supplied name, e.g.
                    // "a/b\c.txt" becomes "c.txt".
                    String fName = attachmentFileName(((RecordSet) responseReader.getRecords().get(i)).getValue("ews:name"));
                    // With Overwrite false, a counter goes before the extension: "report.pdf"
                    // becomes "report(1).pdf", then "report(2).pdf" until the name is free. A name
                    // without a dot gets the counter at the end, e.g. "notes(1)".
                    if (!overwrite && (OsUtils.fileExists(attachmentFolder + fName))) {
                        // append a number
                        int pos = fName.lastIndexOf(".");
                        if (pos < 0) {
                            pos = fName.length();
                        }
                        String s = fName.substring(0, pos);
                        String extension = fName.substring(pos);
                        int k = 1;
                        fName = s + "(" + k + ")" + extension;
                        while (OsUtils.fileExists(attachmentFolder + fName)) {
                            k++;
                            fName = s + "(" + k + ")" + extension;
                        }
                    }
                    filePath = attachmentFolder + fName;
                    // Write file contents to the local file path.
                    SecureFile.writeBytesTo(parms,
                            OsUtils.decodeBase64(((RecordSet) responseReader.getRecords().get(i)).getValue("ews:content")),
                            filePath, 2);
                }

            } else {

                if (streamRequest) {
                    // Only the first record is written. An empty record list makes get(0) throw,
                    // and the catch below wraps that.
                    byte[] eos = OsUtils.decodeBase64(((RecordSet) responseReader.getRecords().get(0)).getValue("ews:content"));
                    os.write(eos);
                    // The stream is finished only after all the bytes were written.
                    parms.finishStream();
                }
            }
        } catch (Exception e) {

            // if we have a valid response, and have an xml fault, read it.
            if ((!OsUtils.isEmpty(response)) && (response.indexOf("<s:Fault>") > -1)) {

                // Every exception from the try arrives here, including the ones built above on
                // purpose. A SOAP fault in the body replaces it with the fault code and string;
                // anything else is rewrapped as is.
                rootElements.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
                rootElements.put("/Envelope/Body/Fault/faultstring", "MessageText");
                // make sure the root mapping is clean
                responseReader.setPrefix("");
                // set the mapping
                responseReader.setMapping(rootElements, "/Envelope/Body/Fault", false);
                // parse the fault
                responseReader.parse(response);
                ArrayList rs = responseReader.getRecords();
                // build the error and throw it.
                throw ErrorMessageBuilder.fromMessage(new MessageBuilder.Builder()
                        .message(
                                "ExchangeError [" + ((RecordSet) rs.get(0)).getValue("ResponseCode") + "] "
                                        + ((RecordSet) rs.get(0)).getValue("MessageText")
                        )
                        .build());

            } else {
                // otherwise just throw it.
                throw ErrorMessageBuilder.wrap((Throwable) e);
            }
        } finally {
            // Runs on every path, so the connection is released after errors too.
            rpost.close();
        }
    }

    @Override
    public String getRequestSuffix() {
        // No suffix is added to the request.
        return "";
    }

    // Maps the requested body type to Best, HTML or Text.
    private String mapBodyType(String bodyType) throws ConnectorException {
        // Case-insensitive. Empty or "best" gives Best, "html" gives HTML, and any other value
        // gives Text.
        if (OsUtils.isEmpty(bodyType))
            bodyType = "Best";
        else if (bodyType.equalsIgnoreCase("best"))
            bodyType = "Best";
        else if (bodyType.equalsIgnoreCase("html"))
            bodyType = "HTML";
        else
            bodyType = "Text";
        return bodyType;
    }

    // Reduces an attachment name to its last path segment so the file lands in the attachment folder.
    private static String attachmentFileName(String name) throws ConnectorException {
        // A null name passes through unchanged.
        if (name == null) {
            return name;
        }
        // With no '/' or '\', both lastIndexOf calls give -1, so the whole name is kept.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // Names that reduce to nothing usable are refused, e.g. "dir/" gives "", and ".." stays
        // "..".
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            throw ErrorMessageBuilder.fromMessage(new MessageBuilder.Builder().code(400)
                    .message("Invalid attachment file name [" + name + "].")
                    .build());
        }
        return base;
    }

    // Escapes text for use inside an XML attribute value.
    private static String escapeXml(String s) {
        if (s == null) {
            return s;
        }
        // '&' must be replaced first. Otherwise the '&' added by later replacements would be
        // escaped again, e.g. "<" would become "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
