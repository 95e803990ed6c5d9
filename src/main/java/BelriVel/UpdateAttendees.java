/*
 * Inserts or edits one attendee of an Exchange calendar item. execute validates the statement's
 * values and criteria, then loadAttendees fetches the item's current attendee list with a
 * synchronous GetItem query. execute then appends or modifies an entry and sends the whole list
 * back asynchronously. onResult receives the reply, reports one affected row and finishes the
 * context, so it relies on execute having stored that context first. The table name decides
 * whether required or optional attendees are read.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class UpdateAttendees extends ExchangeItemQuery implements CommandInterface, ParameterizedOperation
{
	/**
	 * Set by execute and used later by loadAttendees and onResult.
	 */
	private ActionContext context;
	private ArrayList<Attendee> attendees = new ArrayList<Attendee>();
	private String itemId;

	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public void execute(ActionContext context) throws ConnectorException
	{
		this.context = context;
		initialize(this.context, true);

		statementRunner.appendColumns(new StringBuilder(), query.getStatement().getColumns());
		statementRunner.getValues();

		// For UPDATE the WHERE clause supplies the criteria, which are later used to find the
		// attendee by its email.
		if (operation == StatementKind.UPDATE)
			statementRunner.applyCriteria(query.getStatement().getWhere());

		// ItemId is taken from the statement values first, with the itemid criterion as the
		// fallback.
		itemId = statementRunner.getValues().containsKey("ItemId") ? (String) statementRunner.getValues().get("ItemId") : (String) statementRunner.getCriteria().get("itemid");

		if (!statementRunner.getValues().containsKey("EmailAddress") && !statementRunner.getCriteria().containsKey("emailaddress"))
			throw ExceptionFactory.create(new ErrorInfo.Builder().message("The email address must be specified.").build());

		if (OsUtils.isEmpty(itemId))
			throw ExceptionFactory.create(new ErrorInfo.Builder().message(
					"ItemId must be specified.").build());

		String sendInvitations = (String) statementRunner.getValues().get("SendMeetingInvitations");
		// Matched case-insensitively against four allowed names; an empty or absent value is not
		// checked.
		if (!OsUtils.isEmpty(sendInvitations))
		{
			String input = sendInvitations.toLowerCase();
			if (!input.equals("sendtonone")
			&& !input.equals("sendonlytoall")
			&& !input.equals("sendtoallandsavecopy")
			&& !input.equals("sendonlytochanged"))
				throw ExceptionFactory.create(new ErrorInfo.Builder().message("SendMeetingInvitations must be one of 'SendToNone'," +
					" 'SendOnlyToAll', 'SendToAllAndSaveCopy', 'SendOnlyToChanged'.").build()
				);
		}

		RecordSet recordSet = this.context.createRecordSet();
		recordSet.setValue("query:table", this.tableName);
		recordSet.setValue("connectionobject", connection.getValue("connectionobject"));
		requestParams.setValue("url", this.context.getSetting("server"));

		// These parameters must be set before loadAttendees, because it sends the same
		// requestParams in its GetItem query.
		requestParams.setValue("foldername", this.tableName.toLowerCase());
		requestParams.setValue("itemid", itemId);
		requestParams.setValue("isAttendeesTable", "true");

		attendees = loadAttendees();

		if (operation == StatementKind.INSERT)
		{
			// The new attendee is appended as given, without comparing it to existing entries.
			attendees.add(new Attendee((String) statementRunner.getValues().get("Name"), (String) statementRunner.getValues().get("EmailAddress")));
		}
		else
		{
			boolean found = false;
			String newEmailValue = "";

			// The new email comes from the SET column's literal expression; if several columns
			// match, the last one wins.
			for (ColumnSet column : (ExprList<ColumnSet>) query.getStatement().getColumns())
			{
				if (OsUtils.equalsIgnoreCase(column.getName(), "emailaddress"))
					newEmailValue = column.getExpression().getValue().getData().toString();
			}

			// Every attendee whose original email matches the criterion is changed, not only the
			// first one.
			for (Attendee attendee : attendees)
			{
				if (OsUtils.equalsIgnoreCase((String) statementRunner.getCriteria().get("emailaddress"), attendee.getOriginalEmail()))
				{
					found = true;

					String name = (String) statementRunner.getValues().get("Name");
					if (!OsUtils.isEmpty(name))
						attendee.setName(name);

					if (!OsUtils.isEmpty(newEmailValue))
						attendee.setEmail(newEmailValue);
				}
			}

			// A missing attendee throws before any update request is sent.
			if (!found)
				throw ExceptionFactory.create(new ErrorInfo.Builder().message(
					"The attendee with the specified email, does not exist.").build());
		}

		// The full list is sent, one indexed entry per attendee; three attendees give
		// totalattendees 3 and indices 0 to 2.
		requestParams.setValue("totalattendees", attendees.size()+"");

		for (int i = 0; i < attendees.size(); i++)
		{
			requestParams.setValueAt("name", attendees.get(i).getName(), i);
			requestParams.setValueAt("emailaddress", attendees.get(i).getEmail(), i);
		}

		applyImpersonation();
		// Passing this makes onResult the completion callback.
		this.context.executeAsync(new EwsUpdateItemAction(), requestParams, this);
	}

	@Override
	public void onResult(RecordSet recordSet) throws EngineException
	{
		context.setOutput("@affectedrows", "1");
		context.finish();
	}
	
	private ArrayList<Attendee> loadAttendees() throws ConnectorException
	{
		// Any table other than Calendar_RequiredAttendees, compared case-insensitively, reads
		// OptionalAttendees.
		String attendeesTag = OsUtils.equalsIgnoreCase(tableName, "Calendar_RequiredAttendees") ? "RequiredAttendees" : "OptionalAttendees";
		ArrayList<Attendee> response = new ArrayList<Attendee>();

		RecordSet recordSet = this.context.createRecordSet();
		OsUtils.copyValues(requestParams, recordSet, false);

		RecordSet[] exchangeResponse = context.executeQuery(new ExchangeGetItemOperation(), requestParams);
		String soapResponse = exchangeResponse[0].getValue("response");

		SoapResponseReader reader = new SoapResponseReader(this.context);

		// The records read from each Attendee/Mailbox element supply the name and emailaddress
		// values that become Attendee objects below.
		reader.addPath(new Hashtable(), "/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/Items/CalendarItem/" + attendeesTag + "/Attendee/Mailbox", true);
		reader.read(soapResponse);

		ArrayList<RecordSet> recordSets = reader.getRecords();
		reader.close();

		for (RecordSet recordSet2 : recordSets)
		{
			response.add(new Attendee(recordSet2.getValue("name"), recordSet2.getValue("emailaddress")));
		}

		return response;
	}

	/**
	 * Keeps the email as first loaded in originalEmail, so an UPDATE can still match on it after
	 * setEmail has changed the current email.
	 */
	class Attendee
	{
		private String name;
		private String email;
		private String originalEmail;

		public Attendee(String name, String email)
		{
			this.name = name;
			this.email = email;
			this.originalEmail = email;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setEmail(String email)
		{
			this.email = email;
		}

		public String getName()
		{
			return name;
		}

		public String getEmail()
		{
			return email;
		}

		public String getOriginalEmail()
		{
			return originalEmail;
		}
	}
}
