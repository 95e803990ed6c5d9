/*
 * Builds an Exchange Web Services GetUserAvailability SOAP request from the action's Mailboxes,
 * StartTime, EndTime and optional Timezone parameters, sends it, and streams the reply into
 * records through a nested XML handler. The request's TimeZone block is derived from java.time
 * zone rules: the standard bias comes from the zone's current standard offset, and the standard
 * and daylight start rules come from the first two offset transitions of a year. Mailboxes are
 * read either as a table or as a comma list, and each address is appended to a list that the
 * handler shares. The handler assigns those addresses, in request order, to each FreeBusyResponse
 * element it meets. checkForErrors turns exception details captured from an error reply into a
 * ConnectorException.
 */
package BelriVel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts as the command that builds and sends the request and also as the result handler whose
 * checkForErrors inspects each produced record.
 */
public class UserAvailability extends EwsRequestBuilder implements CommandInterface, ResultHandler {

	/**
	 * Indexed by DayOfWeek.getValue()-1, because ISO numbering runs from Monday=1 to Sunday=7;
	 * Sunday therefore maps to index 6.
	 */
	private static String[] dayNames = { "Monday", "Tuesday", "Wednesday",
			"Thursday", "Friday", "Saturday", "Sunday" };

	@Override
	public void execute(ActionContext actionContext)
			throws ConnectorException {

		// Stored before configure() and before any getParameter call, because the parameter reads
		// below go through this field rather than the argument.
		this.params = actionContext;
		// Shared with the handler and filled by buildMailboxData before handler.process() runs, so
		// its order must match the order of the MailboxData elements in the request.
		ArrayList addresses = new ArrayList();
		FreeBusyHandler handler = new FreeBusyHandler(actionContext, addresses);
		Hashtable paths = new Hashtable();

		configure();
		//Use the platform HTTP client when it is enabled
		if (StringUtil.usesPlatform()) {
			String[] optionalMetadata = null;
			StringUtil.applyPlatform(actionContext, optionalMetadata);
			request.addOption("UsePlatformHTTPClient=true");
		}

		//Obtain the user defined parameters
		String mailboxes = params.getParameter("Mailboxes");
		// Mailboxes, StartTime and EndTime are each mandatory; an empty one stops execution before
		// any zone work or network call.
		if (StringUtil.isEmpty(mailboxes)) {
			throw ExceptionFactory
					.create(new MessageBuilder()
							.withMessage(
									"A Mailboxes value is required to get user availability.")
							.build());
		}
		String startTime = params.getParameter("StartTime");
		if (StringUtil.isEmpty(startTime)) {
			throw ExceptionFactory
					.create(new MessageBuilder()
							.withMessage(
									"A StartTime value is required to get user availability.")
							.build());
		}
		String endTime = params.getParameter("EndTime");
		if (StringUtil.isEmpty(endTime)) {
			throw ExceptionFactory
					.create(new MessageBuilder()
							.withMessage(
									"A EndTime value is required to get user availability.")
							.build());
		}
		// Optional; when it is empty after conversion, the JVM default zone is used below.
		String userDefinedTimeZone = params.getParameter("Timezone");

		//Convert the user defined time zone to a zone id,
		//keeping the original value if the conversion fails
		try {
			userDefinedTimeZone = DateFormatter.toTimezoneId(userDefinedTimeZone);
		} catch (Exception e) {
		}


		//Set the default values
		String def_biasDaylightSavings = "-60";
		String def_biasStandard         = "0";
		String def_month_beg_standard   = "";
		String def_day_beg_standard     = "";
		String def_time_beg_standard    = "";
		String def_day_number_beg_standard = "";
		
		String def_month_beg_daylight   = "";
		String def_day_beg_daylight     = "";
		String def_time_beg_daylight    = "";
		String def_day_number_beg_daylight = "";
		
		String biasStandard             = def_biasStandard;
		String month_beg_standard       = def_month_beg_standard;
		String day_beg_standard         = def_day_beg_standard;
		String time_beg_standard        = def_time_beg_standard;
		String day_number_beg_standard  = def_day_number_beg_standard;

		String biasDaylightSavings      = def_biasDaylightSavings;
		String month_beg_daylight       = def_month_beg_daylight;
		String day_beg_daylight         = def_day_beg_daylight;
		String time_beg_daylight        = def_time_beg_daylight;
		String day_number_beg_daylight  = def_day_number_beg_daylight;

		ZoneId zoneId = null;
		// A non-empty value that is still not a valid zone id makes ZoneId.of throw
		// DateTimeException here, outside any try block, so it leaves execute unwrapped.
		if (StringUtil.isEmpty(userDefinedTimeZone)) {
			zoneId = ZoneId.systemDefault();
		} else {
			zoneId = ZoneId.of(userDefinedTimeZone);
		}
		ZoneRules rules           = zoneId.getRules();
		Instant   instantNow      = Instant.now();
		// The standard offset ignores any daylight shift in force now, so the outer Bias is the
		// same in summer and winter.
		ZoneOffset offset         = rules.getStandardOffset(instantNow);
		ZonedDateTime zonedNow    = ZonedDateTime.now(zoneId);
		// EWS biases are minutes to add to local time to reach UTC, hence the sign flip: a
		// standard offset of -05:00 (-18000 s) gives -(-300) = "300".
		String biasGMT            = StringUtil.toIntString(-offset.getTotalSeconds()/60);

		// A null result means the zone has no future offset changes, for example a fixed-offset
		// zone, and selects the all-zero rule branch.
		ZoneOffsetTransition nextTransition = rules.nextTransition(zonedNow.toInstant());

		//This time zone has all standard time,
		//with no daylight savings
		if (nextTransition == null) {
			biasStandard                  =  "0";
			month_beg_standard            =  "0";
			day_beg_standard              =  "0";
			time_beg_standard             = "00:00:00";
			day_number_beg_standard       = "0";
			month_beg_standard            = "0";
			day_beg_standard              = "Sunday";

			biasDaylightSavings           = "0";
			month_beg_daylight            = "0";
			day_beg_daylight              = "0";
			time_beg_daylight             = "00:00:00";
			day_number_beg_daylight       = "0";
			month_beg_daylight            = "0";
			day_beg_daylight              ="Sunday";

		//This time zone observes daylight savings
		} else {
			// Only the year of this local date-time is used, to pick the year whose transitions
			// describe the rules.
			LocalDateTime date                         = nextTransition.getDateTimeBefore();
			nextTransition.getDateTimeAfter();
			ZoneOffsetTransition nextTransition2       = rules.nextTransition(Instant.now());

			List<ZoneOffsetTransition> list            = rules.getTransitions();
			ZoneOffsetTransition currentTransition     = null;
			ZoneOffsetTransition priorTransition       = null;

			int currentYear = date.getYear();
			// Midnight UTC on 1 January of that year is the starting point; nextTransition returns
			// the first transition strictly after it, and the second call chains from that
			// transition's instant.
			Instant jan1 = Instant.parse(StringUtil.toIntString(currentYear)+"-01-01T00:00:00.000Z");
			ZoneOffsetTransition firstTransition = rules.nextTransition(jan1);
			ZoneOffsetTransition secondTransition = rules.nextTransition(rules.nextTransition(jan1).getInstant());
			//Standard time starts at the year's first transition unless that one starts daylight time
			boolean daylightFirst = rules.isDaylightSavings(firstTransition.getInstant());
			// isDaylightSavings at a transition instant reflects the offset that takes effect
			// there. In a northern zone the first transition enters daylight time, so
			// daylightFirst is true: d1 becomes the autumn change (standard start) and d2 the
			// spring change (daylight start). In a southern zone the roles swap.
			LocalDateTime d1 = (daylightFirst ? secondTransition : firstTransition).getDateTimeBefore();
			LocalDateTime d2 = (daylightFirst ? firstTransition : secondTransition).getDateTimeBefore();

			int year       = d1.getYear();
			int month      = d1.getMonthValue();
			int day        = d1.getDayOfMonth();
			int hour       = d1.getHour();
			int min        = d1.getMinute();
			int sec        = d1.getSecond();
			DayOfWeek standardDayOfWeek = d1.getDayOfWeek();
			// The weekday of the local time just before the change is sent as the rule's DayOfWeek
			// name.
			String dayName = dayNames[standardDayOfWeek.getValue()-1];

			// Maps day of month to an occurrence number: days 1-7 give 1, 8-14 give 2, 22-28 give
			// 4. Days 29-31 are capped at 28 and then raised to 5, which the DayOrder field reads
			// as the last such weekday of the month.
			int weekNumber = (Math.min(day, 28)+6)/7;
			if (day>28) { weekNumber++; }
			String weeknumberString = StringUtil.toIntString(weekNumber);
			String yearString  = StringUtil.toIntString(year);
			String monthString = StringUtil.toIntString(month);
			String hourString  = "";

			// Pads to two digits, so hour 2 becomes "02" and the Time element reads like
			// "02:00:00"; minutes and seconds below use the same rule.
			if (hour>9) {
				hourString= StringUtil.toIntString(hour);
			} else {
				hourString = "0"+StringUtil.toIntString(hour);
			}
			String minString  = "";
			if (min>9) {
				minString= StringUtil.toIntString(min);
			} else {
				minString = "0"+StringUtil.toIntString(min);
			}
			String secString  = "";
			if (sec>9) {
				secString= StringUtil.toIntString(sec);
			} else {
				secString = "0"+StringUtil.toIntString(sec);
			}

			String timeString = hourString+":"+minString+":"+secString;

			// The standard rule's own bias stays 0 because the outer Bias already holds the
			// standard offset; the fields below take the values computed from d1.
			biasStandard            = "0";
			month_beg_standard      = monthString;
			day_beg_standard        = dayName;
			time_beg_standard       = timeString;
			day_number_beg_standard = weeknumberString;

			// Repeats the same derivation for d2, the daylight start, reusing the local variables
			// computed for d1.
			year             = d2.getYear();
			month            = d2.getMonthValue();
			day              = d2.getDayOfMonth();
			hour             = d2.getHour();
			min              = d2.getMinute();
			sec              = d2.getSecond();
			DayOfWeek daylightDayOfWeek = d2.getDayOfWeek();
			dayName          = dayNames[daylightDayOfWeek.getValue()-1];
			weekNumber       = (Math.min(day, 28)+6)/7;
			if (day>28) { weekNumber++; }
			weeknumberString = StringUtil.toIntString(weekNumber);
			yearString       = StringUtil.toIntString(year);
			monthString      = StringUtil.toIntString(month);
			hourString       = "";
			if (hour>9) {
				hourString = StringUtil.toIntString(hour);
			} else {
				hourString="0"+StringUtil.toIntString(hour);
			}
			minString = "";
			if (min>9) {
				minString= StringUtil.toIntString(min);
			} else {
				minString="0"+StringUtil.toIntString(min);
			}
			secString  = "";
			if (sec>9) {
				secString  = StringUtil.toIntString(sec);
			} else {
				secString  = "0"+StringUtil.toIntString(sec);
			}
			timeString = hourString+":"+minString+":"+secString;

			// The daylight rule always uses a fixed -60, one hour ahead of standard, whatever the
			// zone's real daylight shift is.
			biasDaylightSavings            = "-60";
			month_beg_daylight            = monthString;
			day_beg_daylight              = dayName;
			time_beg_daylight             = timeString;
			day_number_beg_daylight       = weeknumberString;
		}

		String       xml           = null;
		SoapRequest soapRequest    = new SoapRequest(request);
		String responseXML         = null;

		// Placeholders {0}-{10} are filled in order with biasGMT, then bias, time, day order,
		// month and weekday for standard time, then the same five for daylight time. The envelope
		// carries no soap:Header element.
		String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"+
				"<soap:Envelope xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n"+
				"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"+
				"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n"+
				"xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n"+
				"  <soap:Body>\r\n"+
				"   <GetUserAvailabilityRequest  xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\r\n"+
				"                                xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n"+
				"     <t:TimeZone xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n"+
				"       <Bias>{0}</Bias>\r\n"+
				"       <StandardTime>\r\n"+
				"         <Bias>{1}</Bias>\r\n"+
				"         <Time>{2}</Time>\r\n"+
				"         <DayOrder>{3}</DayOrder>\r\n"+
				"         <Month>{4}</Month>\r\n"+
				"         <DayOfWeek>{5}</DayOfWeek>\r\n"+
				"       </StandardTime>\r\n"+
				"       <DaylightTime>\r\n"+
				"         <Bias>{6}</Bias>\r\n"+
				"         <Time>{7}</Time>\r\n"+
				"         <DayOrder>{8}</DayOrder>\r\n"+
				"         <Month>{9}</Month>\r\n"+
				"         <DayOfWeek>{10}</DayOfWeek>\r\n"+
				"       </DaylightTime>\r\n"+
				"      </t:TimeZone>\r\n"+
				"      <MailboxDataArray>\r\n";

		//Fill in the placeholders
		header = StringUtil.format(header, new String[] {biasGMT,
				biasStandard, time_beg_standard, day_number_beg_standard, month_beg_standard, day_beg_standard,
				biasDaylightSavings,     time_beg_daylight,     day_number_beg_daylight,     month_beg_daylight, day_beg_daylight});

		//Dynamically build the content to obtain the user availability
		//between the specified start and end time for the specified
		//mailboxes
		try {
			// Appends one MailboxData element per address and fills addresses as a side effect;
			// any failure, including a Mailboxes value that is neither a table nor a handled list,
			// is rethrown as a connector exception.
			header = header + buildMailboxData(mailboxes, addresses);
		} catch (Exception e) {
			throw ExceptionFactory.create(e);
		}

		xml = "      </MailboxDataArray>\r\n"+
				"      <t:FreeBusyViewOptions>\r\n"+
				"        <t:TimeWindow>\r\n"+
				"          <t:StartTime>{0}</t:StartTime>\r\n"+
				"          <t:EndTime>{1}</t:EndTime>\r\n"+
				"        </t:TimeWindow>\r\n"+
				"        <t:MergedFreeBusyIntervalInMinutes>60</t:MergedFreeBusyIntervalInMinutes>\r\n"+
				"        <t:RequestedView>DetailedMerged</t:RequestedView>\r\n"+
				"      </t:FreeBusyViewOptions>\r\n"+
				"    </GetUserAvailabilityRequest>\r\n"+
				"  </soap:Body>\r\n"+
				"</soap:Envelope>";

		// Start and end times are inserted as given, only XML-escaped, into a window that asks for
		// a DetailedMerged view with 60-minute merged intervals.
		xml = header+StringUtil.format(xml, new String[] {escapeXml(startTime), escapeXml(endTime)});
		soapRequest.setRequestText(xml);

		responseXML = "";
		try {
			// The content type is read from soapRequest after send returns, so it describes the
			// reply rather than the request.
			responseXML = new SoapClient().send(soapRequest);
			String contentType = soapRequest.getContentType();

			//The response must contain XML markup
			if (contentType.toLowerCase().contains("xml")) {

				// A reply body containing the text NoError anywhere takes the success branch; any
				// other XML reply is read as an error reply.
				handler.setContentType(contentType);

				//A response without NoError carries the error details
				if (responseXML.indexOf("NoError")<0) {

					//Map the error details to keys
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/ResponseMessage/MessageXml/ExceptionCode",
							"ExceptionCode");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/ResponseMessage/MessageXml/ExceptionMessage",
							"ExceptionMessage");
					// The error branch maps only ExceptionCode and ExceptionMessage under the
					// MessageXml root, and registers this object as the handler's listener;
					// checkForErrors reads these two values from the resulting record set.
					handler.setKeyMap(paths);
					handler.setFlag(false);
					handler.setListener(this);
					// Set the root path of the error details
					handler.setRootPath("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/ResponseMessage/MessageXml");
					handler.setResponse(responseXML);
					handler.process();

				} else {

					//Process the successful response
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/ResponseMessage/ResponseMessage/@ResponseClass",
							"ResponseClass");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/ResponseCode",
							"ResponseCode");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/StartTime",
							"StartTime");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/EndTime",
							"EndTime");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/BusyType",
							"BusyType");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/alendarEventArray/CalendarEvent/MailboxType",
							"MailboxType");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/ID",
							"Id");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/Subject",
							"Subject");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/Location",
							"Location");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/IsMeeting",
							"IsMeeting");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/IsRecurring",
							"IsRecurring");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/IsException",
							"IsException");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/IsReminderSet",
							"IsReminderSet");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent/CalendarEventDetails/IsPrivate",
							"IsPrivate");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/FreeBusyViewType",
							"FreeBusyViewType");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/MergedFreeBusy",
							"MergedFreeBusy");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/WorkingHours/WorkingPeriodArray",
							"WorkingPeriod");
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/WorkingHours/TimeZone",
							"TimeZone");

					// Maps the FreeBusyResponse element itself to EmailAddress; the value comes
					// from the address that FreeBusyHandler.startElement writes for that element.
					paths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse", "EmailAddress");

					// Secondary key map for the working hours information
					Hashtable innerPaths = new Hashtable();
					// The working-hours TimeZone and WorkingPeriodArray paths appear in both the
					// primary and the secondary key map.
					innerPaths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/WorkingHours/TimeZone",
							"TimeZone");
					innerPaths.put("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/WorkingHours/WorkingPeriodArray",
							"WorkingPeriod");

					handler.setSecondaryKeyMap(innerPaths);
					handler.setNamespace("ews");

					//Record level paths
					ArrayList recordPaths = new ArrayList();
					// Records are produced at two levels: one per CalendarEvent and one per
					// FreeBusyResponse, so a mailbox with no events still yields a record carrying
					// its address and merged free/busy data.
					recordPaths.add("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse/FreeBusyView/CalendarEventArray/CalendarEvent");
					recordPaths.add("/Envelope/Body/GetUserAvailabilityResponse/FreeBusyResponseArray/FreeBusyResponse");
					handler.setKeyMap(paths);
					handler.setFlag(false);
					// Strict mode is turned off only on the success path; the error path leaves it
					// at the handler's setting.
					handler.setStrict(false);
					handler.setPaths(recordPaths);
					handler.setResponse(responseXML);
					handler.process();
				}

			} else {
				// Thrown inside the try, so the catch below wraps it again through
				// ExceptionFactory like every other failure in this block.
				throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685,
						"Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
			}
		} catch (Exception e) {
			throw ExceptionFactory.create(e);
		} finally {
			// Runs on success, on error replies and on exceptions alike, so the request is
			// released exactly once per execute call.
			soapRequest.release();
		}
	}

	/**
	 * Returns the concatenated MailboxData XML, or an empty string when parsing yields no record
	 * sets. It adds each address to addressArray in the same order it writes them into the XML.
	 */
	private String buildMailboxData(String mailboxes, ArrayList<String> addressArray) throws Exception {

		String xml = "";
		try {
			//Extract out the row contents of the table and load them in the appropriate object type
			RecordSet[] rs = RecordSetParser.parse(null, mailboxes, "Mailboxes", null, true, false);

			if (rs != null) {
				for (int i=0; i<rs.length; i++) {
					RecordSet row = rs[i];
					// Column names Address, AttendeeType and ExcludeConflicts are read per row;
					// each value is escaped for the XML but the address is added to the list
					// unescaped.
					String address = row.getValue("Address");
					String attendType = row.getValue("AttendeeType");
					String exclude = row.getValue("ExcludeConflicts");
					xml += StringUtil.format("        <t:MailboxData>\r\n"+
							"          <t:Email>\r\n"+
							"            <t:Address>{0}</t:Address>\r\n"+
							"           </t:Email>\r\n"+
							"           <t:AttendeeType>{1}</t:AttendeeType>\r\n"+
							"           <t:ExcludeConflicts>{2}</t:ExcludeConflicts>\r\n"+
							"         </t:MailboxData>\r\n",
							new String[] { escapeXml(address), escapeXml(attendType), escapeXml(exclude) });
					addressArray.add(address);
				}
			}
		} catch (Exception e) {

			//The value is not a table
			//Instead treat it as a comma separated list of addresses
			if (StringUtil.contains(StringUtil.getMessage(e),
					"not recognized as a valid table name or aggregate",
					true)) {
				mailboxes = StringUtil.trimEnds(mailboxes);
				mailboxes = StringUtil.normalize(mailboxes);
				String[] addresses = StringUtil.split(mailboxes, true, ","); //Split at commas
				for (int i=0; i<addresses.length; i++) {
					xml += StringUtil.format("        <t:MailboxData>\r\n"+
							"          <t:Email>\r\n"+
							"            <t:Address>{0}</t:Address>\r\n"+
							"           </t:Email>\r\n"+
							"           <t:AttendeeType>{1}</t:AttendeeType>\r\n"+
							"           <t:ExcludeConflicts>{2}</t:ExcludeConflicts>\r\n"+
							"         </t:MailboxData>\r\n",
							new String[] {escapeXml(addresses[i]), "Required", "false"});
					addressArray.add(addresses[i]);
				}
			}  else {
				throw e;
			}
		}
		return xml;
	}

	/**
	 * Replaces the five XML special characters with entities, so "A&B<C" becomes "A&amp;B&lt;C";
	 * null is passed through as null, and other characters are copied unchanged.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String getSoapHeader() {
		return "";
	}

	@Override
	public void checkForErrors(ActionContext actionContext) throws ConnectorException {

		RecordSet rs    = actionContext.getRecordSet();
		String errorId  = rs.getValue("exceptioncode");
		String errorMsg = rs.getValue("exceptionmessage");
		if (!StringUtil.isEmpty(errorMsg) && !StringUtil.isEmpty(errorId)) {
			throw ExceptionFactory.create(new MessageBuilder()
					.withMessage("ExchangeError ["+errorId+"] " + errorMsg)
					.build());
		}
		actionContext.finish();
	}

	/**
	 * Extends the generic XML handler so that each FreeBusyResponse record is tagged with the
	 * mailbox it answers. Its state is the shared address list and a cursor into it, so one
	 * instance serves one reply.
	 */
	class FreeBusyHandler extends XmlHandler {

		private ArrayList<String> addresses;
		/**
		 * Cursor into addresses; it starts at 0 and is never reset, pairing the Nth
		 * FreeBusyResponse element with the Nth address.
		 */
		private int index;

		public FreeBusyHandler(ActionContext actionContext, ArrayList<String> addresses) throws ExchangeException {
			super(actionContext);
			this.addresses   = addresses;
			index = 0;
		}

		/**
		 * Stores the next mailbox address as EmailAddress for each
		 * FreeBusyResponse element before the element is processed.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, boolean first) {

			try {
				//Store the mailbox address of this response
				if (qName.endsWith("FreeBusyResponse")) {
					// An ExchangeException from the writer is ignored and the element is still
					// passed on below; the cursor has already advanced, so later responses keep
					// their pairing.
					writer.setValue(buffer.toString(), "EmailAddress", addresses.get(index++));
				}

			} catch (ExchangeException e) {
			}
			// Delegation happens after the address is stored, so the value is already in place
			// when the base handler opens the record for this element.
			super.startElement(uri, localName, qName, first);
		}

	}
}
