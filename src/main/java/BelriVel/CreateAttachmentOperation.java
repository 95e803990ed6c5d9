/*
 * Adds file attachments to an existing item through a SOAP CreateAttachment request. execute
 * copies the action parameters onto the item, configures the request builder, and rejects calls
 * that give both Attachments and AttachmentContent. It then writes an envelope of header and body,
 * posts it, and outputs the returned attachment ids as one comma-separated string. Content is
 * taken from Attachments, else AttachmentContent, else an input stream stored under
 * stream:content.
 */
package BelriVel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class CreateAttachmentOperation extends EwsRequestBuilder implements CommandInterface {
   @Override
   public String getDescription() {
      return null;
   }

   @Override
   public void execute(ActionContext context) throws ConnectorException {
      // buildSoapBody and parseAttachmentIds read parameters through this field, so it must be set
      // before either runs.
      this.params = context;
      RecordSet item = context.getItem();
      OsUtils.copyParameters(context.getParameters(), item, false);
      this.configure();
      // Giving both inputs is an error; giving neither is not caught here, and buildSoapBody then
      // demands AttachmentName.
      if(!OsUtils.isEmpty(context.getParameter("Attachments")) && !OsUtils.isEmpty(context.getParameter("AttachmentContent"))) {
         throw ErrorMessageBuilder.toException((new ErrorInfo.Builder()).message("You can only specify one of this inputs: Attachments or AttachmentContents").build());
      } else {
         if(!OsUtils.isEmpty(context.getParameter("Attachments"))) {
            // Only the Attachments path sets the connection's diskio property, and it does so
            // before any request is built.
            EngineConnection connection = (EngineConnection)context.getObject("connection");
            connection.setProperty("diskio", "CreateAttachment");
         }

         String platform = this.getPlatform();
         String impersonationType = this.params.getParameter("ImpersonationType");
         String impersonationUser = this.params.getParameter("ImpersonationUser");
         String itemId = context.getParameter("ItemId");
         StringBuilder body = new StringBuilder();
         body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
         // The XML declaration goes into the buffer first, and the envelope is serialized after it
         // into the same buffer.
         this.buildRequest(platform, itemId, impersonationUser, impersonationType).writeTo("", body, true);
         RequestPost post = new RequestPost(this.request);
         post.setBody(body.toString());
         RequestClient client = new RequestClient();
         String response = client.execute(post);
         // Output is pushed once per call, with every id joined into the one value.
         context.setOutput("ews:AttachmentIds", this.parseAttachmentIds(response));
         context.pushOutput();
      }
   }

   private SoapElement buildRequest(String platform, String itemId, String impersonationUser, String impersonationType) throws ConnectorException {
      SoapElement envelope = this.buildSoapEnvelope();
      envelope.addChild(this.buildSoapHeader(platform, impersonationUser, impersonationType));
      envelope.addChild(this.buildSoapBody(itemId));
      return envelope;
   }

   private SoapElement buildSoapBody(String itemId) throws ConnectorException {
      SoapElement body = new SoapElement("soap:Body");
      SoapElement createAttachment = new SoapElement("m:CreateAttachment");
      SoapElement parentItemId = new SoapElement("m:ParentItemId");
      parentItemId.setAttribute("Id", itemId);
      SoapElement attachments = new SoapElement("m:Attachments");
      if(!OsUtils.isEmpty(this.params.getParameter("Attachments"))) {
         // With Attachments given, the builder's element replaces the empty Attachments element
         // wholesale.
         attachments = this.buildAttachments(this.params.getParameter("Attachments"), "CreateAttachment");
      } else {
         // AttachmentName is required on every non-Attachments path; if neither content nor a
         // stream is present, the Attachments element is sent empty.
         if(OsUtils.isEmpty(this.params.getParameter("AttachmentName"))) {
            throw ErrorMessageBuilder.toException((new ErrorInfo.Builder()).message("AttachmentName is required when specifying AttachmentContent or Content").build());
         }

         if(!OsUtils.isEmpty(this.params.getParameter("AttachmentContent"))) {
            attachments.addChild(this.buildFileAttachment(this.params.getParameter("AttachmentName"), this.params.getParameter("AttachmentContent"), "CreateAttachment"));
         } else if(this.params.getObject("stream:content") != null) {
            InputStream stream = (InputStream)this.params.getObject("stream:content");
            // The stream is read to the end and passed through OsUtils.encode before being placed
            // in the request.
            attachments.addChild(this.buildFileAttachment(this.params.getParameter("AttachmentName"), OsUtils.encode(OsUtils.readAll(stream)), "CreateAttachment"));
         }
      }

      createAttachment.addChild(parentItemId);
      createAttachment.addChild(attachments);
      body.addChild(createAttachment);
      return body;
   }

   private String parseAttachmentIds(String response) throws ConnectorException {
      StringBuilder ids = new StringBuilder();
      SoapResponseReader reader = new SoapResponseReader(this.params);
      // Each FileAttachment element under this path becomes one record.
      reader.setRecordPath(new Hashtable(), "/Envelope/Body/CreateAttachmentResponse/ResponseMessages/CreateAttachmentResponseMessage/Attachments/FileAttachment", true);
      reader.parse(response);
      ArrayList records = reader.getRecords();
      if(records.size() > 0) {
         for (RecordSet record : (ArrayList<RecordSet>) records) {
            // Ids are joined with commas and no spaces, so records A and B give 'A,B'.
            ids.append(ids.length() > 0?"," + record.get("AttachmentId@id"):record.get("AttachmentId@id"));
         }

         return ids.toString();
      } else {
         // No FileAttachment records counts as failure; checkResponse builds the message from the
         // response message element, given a default text.
         throw ErrorMessageBuilder.toException((new ErrorInfo.Builder()).message(this.checkResponse("/Envelope/Body/CreateAttachmentResponse/ResponseMessages/CreateAttachmentResponseMessage", reader, response, "Create Attachment procedure failed. Please verify the inputs are correct, otherwise please contact our support team.")).build());
      }
   }
}
