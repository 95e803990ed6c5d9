/*
 * Sends mail through EWS in two steps: it builds a CreateItem SOAP request that only saves the
 * message, posts it, reads the new item's id and change key from the response, and stores them on
 * the record before dispatching a SendItemCommand with that record. `execute` fills `params`
 * first, because `buildMessage`, `buildItem` and `parseItemIds` all read the action's arguments
 * through it. The attachment inputs are checked twice: once for being mutually exclusive, and
 * again when the item is built, where inline content also needs a name.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExchangeSendMailAction extends EwsRequestBuilder implements CommandInterface {
	@Override
	public void execute(ActionContext context) throws ConnectorException {
		// Must be assigned before configure() and the builders run, since they read arguments
		// through params.
		this.params = context;
		final RecordSet rs = context.getRecord();
		OsUtils.copyArguments(context.getArguments(), rs, false);
		configure();

		// only one of Attachments or AttachmentContent may be given
		if(!OsUtils.isBlank(context.getArgument("Attachments")) && !OsUtils.isBlank(context.getArgument("AttachmentContent"))) {
			throw ErrorMessageBuilder.create(new MessageBuilder.Builder().message("You can only spcify one of this inputs: Attachments or AttachmentContent").build());
		}

		String version = getPlatform();
		String subject = context.getArgument("Subject");
		String body = context.getArgument("Content");
		String to = context.getArgument("ToRecipients");

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The envelope is written after the XML declaration already in sb, so the declaration
		// stays the first thing in the request body.
		SoapElement outer = buildMessage(version, subject, body, to);
		outer.write("", sb, true);

		RequestPost rst = new RequestPost(request);
		rst.setBody(sb.toString());
		HttpClient client = new HttpClient();
		String response = client.send(rst);

		// parseItemIds throws when the response holds no created message, so the record is updated
		// and the send dispatched only after a successful create.
		String[] ids = parseItemIds(response);
		rs.setValue("itemid", ids[0]);
		rs.setValue("itemchangekey", ids[1]);
		// The send step receives the saved item's id and change key through rs, which is why both
		// values are set just before.
		context.dispatch(new SendItemCommand(), rs);
	}

	/**
	 * Reads the first Message result under the CreateItem response path and returns {id,
	 * changekey}. If there is no result, it throws an error whose text checkResponse builds from
	 * the response message path, with a generic fallback text.
	 */
	private String[] parseItemIds(String xml) throws ConnectorException {
		SoapResponseReader reader = new SoapResponseReader(params);
		Hashtable fields = new Hashtable();
		reader.addPath(fields, "/Envelope/Body/CreateItemResponse/ResponseMessages/CreateItemResponseMessage/Items/Message", true);
		reader.read(xml);

		ArrayList<RecordSet> rs = reader.getResults();
		if(rs.size() > 0) {
			String[] ids = new String[2];
			ids[0] = rs.get(0).getValue("itemid@id");
			ids[1] = rs.get(0).getValue("itemid@changekey");
			return ids;
		}
		else {
			throw ErrorMessageBuilder.create(new MessageBuilder.Builder().message(checkResponse("/Envelope/Body/CreateItemResponse/ResponseMessages/CreateItemResponseMessage", reader, xml, "Could not create email. Please verify the inputs are correct, otherwise please contact our support team.")).build());
		}
	}

	private SoapElement buildMessage(String version, String subject, String body, String to) throws ConnectorException {
		SoapElement envelope = buildSoapEnvelope();
		SoapElement header = null;
		String it = params.getArgument("ImpersonationType");
		String impersonationUser = params.getArgument("ImpersonationUser");
		// SoapHeader
		header = buildSoapHeader(version, impersonationUser, it);
		envelope.addChild(header);

		// Body
		SoapElement soapBody = buildItem(subject, body, to);
		envelope.addChild(soapBody);

		return envelope;
	}

	private SoapElement buildItem(String subject, String content, String to) throws ConnectorException {
		SoapElement soapBody = new SoapElement("soap:Body");
		SoapElement createItem = new SoapElement("m:CreateItem");
		SoapElement items = new SoapElement("m:Items");
		SoapElement message = new SoapElement("t:Message");
		// SaveOnly creates the item without sending it, so the separate SendItemCommand dispatched
		// in execute does the actual send.
		createItem.setAttribute("MessageDisposition", "SaveOnly");

		SoapElement tmsubj = new SoapElement("t:Subject");// subject
		tmsubj.setText(subject);

		SoapElement itembody = new SoapElement("t:Body");// body
		itembody.setAttribute("BodyType", "HTML");
		itembody.setText(content);

		// An empty Attachments element is always added to the message; it is replaced by
		// buildAttachments' result when Attachments is given, or receives a single file attachment
		// built from AttachmentContent.
		SoapElement attachments = new SoapElement("t:Attachments");
		if(!OsUtils.isBlank(params.getArgument("Attachments"))) {
			attachments = buildAttachments(params.getArgument("Attachments"), "SendMail");
		}
		else if(!OsUtils.isBlank(params.getArgument("AttachmentContent"))) {
			// Inline content needs a file name, so AttachmentContent without AttachmentName is
			// rejected here.
			if(OsUtils.isBlank(params.getArgument("AttachmentName"))) {
				throw ErrorMessageBuilder.create(new MessageBuilder.Builder().message("AttachmentName is required when specifying AttachmentContent").build());
			}
			attachments.addChild(buildFileAttachment(params.getArgument("AttachmentName"), params.getArgument("AttachmentContent"), "SendMail"));
		}

		// The To list is always built, while the Cc and Bcc lists below are only added when their
		// arguments are not blank.
		SoapElement tmto = buildRecipients(to, "t:ToRecipients");

		message.addChild(tmsubj);
		message.addChild(itembody);
		message.addChild(attachments);
		message.addChild(tmto);

		if(!OsUtils.isBlank(params.getArgument("CcRecipients"))) {
			message.addChild(buildRecipients(params.getArgument("CcRecipients"), "t:CcRecipients"));
		}

		if(!OsUtils.isBlank(params.getArgument("BccRecipients"))) {
			message.addChild(buildRecipients(params.getArgument("BccRecipients"), "t:BccRecipients"));
		}

		items.addChild(message);
		createItem.addChild(items);
		soapBody.addChild(createItem);

		return soapBody;
	}

	private SoapElement buildRecipients(String emailList, String name) throws ConnectorException {
		SoapElement recipients = new SoapElement(name);
		String[] emailArray = OsUtils.split(emailList, ",");
		for(String email : emailArray) {
			SoapElement mailbox = new SoapElement("t:Mailbox");
			SoapElement tmemail = new SoapElement("t:EmailAddress");
			tmemail.setText(email);
			mailbox.addChild(tmemail);
			recipients.addChild(mailbox);
		}

		return recipients;
	}

	@Override
	public String getOperationName() {
		return null;
	}
}
