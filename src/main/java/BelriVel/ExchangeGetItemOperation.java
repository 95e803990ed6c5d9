/*
 * Fetches items from the server with a SOAP GetItem request and turns the XML reply into rows.
 * execute reads options from the action context, builds the request body with item ids, requested
 * fields and an optional impersonation header, and posts it. It then parses the reply with the
 * nested handler. Error replies become exceptions, and successful rows go to onRow, which pushes
 * each one to the context. buildFieldPaths and buildParentAttrPaths turn the paired field-path and
 * field-name inputs into path maps for that handler. The handler also records attributes of chosen
 * elements so values beneath them can be written under attribute-filtered paths.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class ExchangeGetItemOperation extends ExchangeOperationBase implements ExchangeTable, RowListener {
   @Override
   public String getDescription() {
      return "";
   }

   // Turns a list like ('id1','id2') into ItemId elements.
   private String buildItemIds(String itemIds) {
      // A null or empty input yields an empty string, so the request's ItemIds element is left
      // empty.
      String result = "";
      if (!OsUtils.isNullOrEmpty(itemIds)) {
         itemIds = itemIds.replace("(", "").replace(")", "").replace("'", "");
         String[] ids = OsUtils.split(itemIds, true, ',');

         for(int i = 0; i < ids.length; ++i) {
            StringBuilder builder = new StringBuilder();
            // Each id is XML-escaped and added as its own CRLF-terminated ItemId line; for example
            // ('a','b') is stripped to a,b and gives two ItemId lines, one with Id="a" and one
            // with Id="b".
            result = builder.append(result).append(OsUtils.format("        <t:ItemId Id=\"{0}\" />\r\n", new String[]{escapeXml(ids[i])})).toString();
         }
      }

      return result;
   }

   /**
    * Replaces the five XML special characters with entity references, so a&"b becomes
    * a&amp;&quot;b; null passes through as null.
    */
   private static String escapeXml(String value) {
      if (value == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); ++i) {
         char c = value.charAt(i);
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

   @Override
   public void execute(ActionContext context) throws ConnectorException {
      // The context is stored before configure and the other helpers run, because they read it
      // through this.params.
      this.params = context;
      XmlResponseHandler handler = new XmlResponseHandler(this.params);
      handler.setListener(this);
      Hashtable columnMap = new Hashtable();
      ArrayList rowPaths = new ArrayList();
      this.configure();
      if (OsUtils.usesPlatformHttpClient()) {
         OsUtils.configurePlatformHttpClient(this.params, (String[])null);
         this.request.addOption("UsePlatformHTTPClient=true");
      }

      String tableName = this.params.getValue("tablename");
      String folderName = this.params.getValue("foldername");
      String baseShape = "IdOnly";
      String includeMimeContent = this.params.getValue("includemimecontent");
      // MIME content is requested unless the input gives a value; the value is escaped because it
      // goes straight into the XML body.
      if (OsUtils.isNullOrEmpty(includeMimeContent)) {
         includeMimeContent = "true";
      }
      includeMimeContent = escapeXml(includeMimeContent);

      String bodyType = this.params.getValue("bodytype");
      bodyType = escapeXml(OsUtils.valueOrDefault(bodyType, "Best"));
      String filterHtmlContent = "true";
      String convertHtmlCodePage = "true";
      String serverVersion = this.getPlatform();
      String impersonationUser = this.params.getValue("ImpersonationUser");
      String impersonationType = this.params.getValue("ImpersonationType");
      String impersonationHeader = this.buildImpersonation(impersonationUser, impersonationType);
      String itemId = this.params.getValue("itemid");
      String itemIdsXml = this.buildItemIds(itemId);
      String additionalProperties;
      // The two attendee tables ask only for the item id and the matching attendee field; every
      // other table asks for the fields that buildFieldUris returns, wrapped in
      // AdditionalProperties only when that list is non-empty.
      if (!OsUtils.equalsIgnoreCase(this.params.getValue("tablename"), "calendar_optionalattendees") && !OsUtils.equalsIgnoreCase(this.params.getValue("tablename"), "calendar_requiredattendees")) {
         additionalProperties = this.buildFieldUris(this.params);
         if (!OsUtils.isNullOrEmpty(additionalProperties)) {
            additionalProperties = OsUtils.format("        <t:AdditionalProperties>\r\n{0}        </t:AdditionalProperties>\r\n", new String[]{additionalProperties});
         }
      } else {
         // The table name's ending picks the field: a name ending in optionalattendees asks for
         // OptionalAttendees, and the other attendee table asks for RequiredAttendees.
         String attendeeField = this.params.getValue("tablename").toLowerCase().endsWith("optionalattendees") ? "OptionalAttendees" : "RequiredAttendees";
         additionalProperties = "        <t:AdditionalProperties>\n          <t:FieldURI FieldURI=\"item:ItemId\" />\n          <t:FieldURI FieldURI=\"calendar:" + attendeeField + "\" />\n        </t:AdditionalProperties>\n";
      }

      RequestPost post;
      // A server version containing "2007" gets a body without the FilterHtmlContent and
      // ConvertHtmlCodePageToUTF8 elements, so its placeholders are renumbered: the impersonation
      // header becomes {6} there instead of {8}.
      if (!serverVersion.contains("2007")) {
         post = new RequestPost(this.request);
         post.setBody(OsUtils.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\r\n               xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <soap:Header>\r\n    <t:RequestServerVersion Version=\"{0}\" />\r\n{8}  </soap:Header>\r\n  <soap:Body>\r\n    <m:GetItem>\r\n      <m:ItemShape>\r\n        <t:BaseShape>{1}</t:BaseShape>\r\n        <t:IncludeMimeContent>{2}</t:IncludeMimeContent>\r\n        <t:BodyType>{3}</t:BodyType>\r\n        <t:FilterHtmlContent>{4}</t:FilterHtmlContent>\r\n        <t:ConvertHtmlCodePageToUTF8>{5}</t:ConvertHtmlCodePageToUTF8>\r\n{6}      </m:ItemShape>\r\n      <m:ItemIds>\r\n{7}      </m:ItemIds>\r\n    </m:GetItem>\r\n  </soap:Body>\r\n</soap:Envelope>", new String[]{serverVersion, baseShape, includeMimeContent, bodyType, filterHtmlContent, convertHtmlCodePage, additionalProperties, itemIdsXml, impersonationHeader}));
      } else {
         post = new RequestPost(this.request);
         post.setBody(OsUtils.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\r\n               xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <soap:Header>\r\n    <t:RequestServerVersion Version=\"{0}\" />\r\n{6}  </soap:Header>\r\n  <soap:Body>\r\n    <m:GetItem>\r\n      <m:ItemShape>\r\n        <t:BaseShape>{1}</t:BaseShape>\r\n        <t:IncludeMimeContent>{2}</t:IncludeMimeContent>\r\n        <t:BodyType>{3}</t:BodyType>\r\n{4}      </m:ItemShape>\r\n      <m:ItemIds>\r\n{5}      </m:ItemIds>\r\n    </m:GetItem>\r\n  </soap:Body>\r\n</soap:Envelope>", new String[]{serverVersion, baseShape, includeMimeContent, bodyType, additionalProperties, itemIdsXml, impersonationHeader}));
      }

      HttpClient client = new HttpClient();
      String response = "";

      try {
         response = client.execute(post);
         String contentType = post.getContentType();
         // The content type is checked only after the post has run, and a reply whose type does
         // not contain "xml" in any case is rejected before parsing.
         if (!contentType.toLowerCase().contains("xml")) {
            throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
         }

         handler.setContentType(contentType);
         // For attendee tables the raw reply is pushed as the "response" value and parsing is
         // skipped; the finally block still closes the post.
         if (OsUtils.parseBoolean(this.params.getValue("isAttendeesTable"), false)) {
            this.params.setValue("response", response);
            this.params.push();
            return;
         }

         if (OsUtils.equalsIgnoreCase(folderName, "Calendar") || OsUtils.equalsIgnoreCase(folderName, "Tasks")) {
            this.applyRecurrenceFields(this.params, folderName, response);
         }

         // A reply without "NoError" anywhere is treated as an error. A fresh handler with no
         // listener reads ResponseCode and MessageText, and they are fetched with getRecords after
         // finish.
         if (response.indexOf("NoError") < 0) {
            handler = new XmlResponseHandler(this.params);
            columnMap.put("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/ResponseCode", "ResponseCode");
            columnMap.put("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/MessageText", "MessageText");
            handler.setColumnMap(columnMap);
            handler.setRepeatValues(false);
            handler.setRootPath("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage");
            handler.parse(response);
            handler.finish();
            ArrayList<RecordSet> errors = handler.getRecords();
            if (errors.isEmpty()) {
               // Only the first 200 characters of the reply go into the message; Math.min keeps
               // shorter replies from overrunning substring.
               throw ExceptionFactory.create(new ErrorInfo.Builder().withMessage("Unexpected GetItem response: " + response.substring(0, Math.min(200, response.length()))).build());
            }
            // The message text "Id is malformed.", compared without case, gets its own
            // malformed-id exception; any other text is raised with the code, the response code
            // and the message text.
            if (OsUtils.equalsIgnoreCase(errors.get(0).getValue("MessageText"), "Id is malformed.")) {
               throw ExceptionFactory.createMalformed(new ErrorInfo.Builder().withMessage("Id is malformed.").build());
            }
            throw ExceptionFactory.create(new ErrorInfo.Builder().withCode(327686)
                  .withMessage("ExchangeError [" + errors.get(0).getValue("ResponseCode") + "] " + errors.get(0).getValue("MessageText")).build());
         } else {
            handler = new XmlResponseHandler(this.params);
            // The modified-occurrences table reads each occurrence's id, Start, End and
            // OriginalStart along with the parent item id. It has two row paths, the response
            // message and each Occurrence, and keeps values from repeating across rows.
            if (!OsUtils.isNullOrEmpty(tableName) && OsUtils.equalsIgnoreCase(tableName, "calendar_modifiedoccurrences")) {
               columnMap.put("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/Items/CalendarItem/ItemId@Id", "ItemId");
               columnMap.put("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/Items/CalendarItem/ModifiedOccurrences/Occurrence/ItemId@Id", "OccurrenceId");
               columnMap.put("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/Items/CalendarItem/ModifiedOccurrences/Occurrence/Start", "Start");
               columnMap.put("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/Items/CalendarItem/ModifiedOccurrences/Occurrence/End", "End");
               columnMap.put("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/Items/CalendarItem/ModifiedOccurrences/Occurrence/OriginalStart", "OriginalStart");
               rowPaths.add("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage");
               rowPaths.add("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage/Items/CalendarItem/ModifiedOccurrences/Occurrence");
               handler.setColumnMap(columnMap);
               handler.setDelimiter('_');
               handler.setStartLevel(0);
               handler.setOutputMode(OutputMode.OCCURRENCES);
               handler.setRepeatValues(false);
               handler.setTrimValues(false);
               handler.setIncludeEmpty(false);
               handler.setRowPaths(rowPaths);
            } else {
               // Other tables use one row path per item, under the folder-specific path from
               // getItemPath. Columns, aggregates and parent-attribute paths all hang off the same
               // response-message base, and values repeat across rows.
               rowPaths.add("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage" + this.getItemPath(folderName));
               handler.setAggregateMap(this.mapAggregatePaths("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage"));
               handler.setAttributePaths(this.buildParentAttrPaths("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage"));
               handler.setStartLevel(0);
               handler.setOutputMode(OutputMode.ITEMS);
               handler.setColumnMap(this.buildFieldPaths("/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage"));
               handler.setRepeatValues(true);
               handler.setTrimValues(false);
               handler.setIncludeEmpty(false);
               handler.setDelimiter('_');
               handler.setRowPaths(rowPaths);
            }

            // The listener is set on this fresh handler so parsed rows reach onRow; flush runs
            // after parse.
            handler.setListener(this);
            handler.parse(response);
            handler.flush();
         }
      } catch (Exception e) {
         // This catch also receives the exceptions thrown above. If the reply holds a SOAP fault,
         // the fault's code and string are thrown in their place; otherwise the original exception
         // is rethrown unchanged.
         if (!OsUtils.isNullOrEmpty(response) && response.indexOf("<s:Fault>") > -1) {
            handler = new XmlResponseHandler(this.params);
            columnMap.clear();
            columnMap.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
            columnMap.put("/Envelope/Body/Fault/faultstring", "MessageText");
            handler.setColumnMap(columnMap);
            handler.setRootPath("/Envelope/Body/Fault");
            handler.parse(response);
            handler.finish();
            ArrayList<RecordSet> faults = handler.getRecords();
            throw ExceptionFactory.create(new ErrorInfo.Builder().withMessage("ExchangeError [" + faults.get(0).getValue("ResponseCode") + "] "
                  + faults.get(0).getValue("MessageText")).build());
         }

         throw e;
      } finally {
         // The post is closed on every path, including the attendee early return and any
         // exception.
         post.close();
      }

   }

   /**
    * Pairs fieldotherxpath and fieldname by index and skips entries with an empty path. With a
    * base "/B", a path "/X" and the name "f", the map gains "/B/X" -> "f". A later index with the
    * same full path overwrites an earlier one.
    */
   public Hashtable buildFieldPaths(String basePath) throws ServiceException {
      Hashtable paths = new Hashtable();

      for(int i = 0; i < this.params.getValueCount("fieldotherxpath"); ++i) {
         String xpath = this.params.getValueAt("fieldotherxpath", i);
         String fieldName = this.params.getValueAt("fieldname", i);
         if (!OsUtils.isNullOrEmpty(xpath)) {
            paths.put(basePath + xpath, fieldName);
            if (fieldName.equalsIgnoreCase("recurrence_type")) {
               // For recurrence_type, every listed recurrence pattern element under
               // CalendarItem/Recurrence maps to the same field, so whichever pattern the item
               // carries fills it.
               String[] recurrenceTypes = OsUtils.splitList(EwsItemQuery.recurrenceTypes, ",");
               String[] types = recurrenceTypes;
               int count = recurrenceTypes.length;

               for(int j = 0; j < count; ++j) {
                  String type = types[j];
                  paths.put(basePath + "/Items/CalendarItem/Recurrence/" + type, fieldName);
               }
            }
         }
      }

      return paths;
   }

   /**
    * Same index pairing as buildFieldPaths, but with fieldparentattrxpath. The handler uses these
    * paths to decide which elements' attributes become filters for the values beneath them.
    */
   public Hashtable<String, String> buildParentAttrPaths(String basePath) throws ServiceException {
      Hashtable paths = new Hashtable();

      for(int i = 0; i < this.params.getValueCount("fieldparentattrxpath"); ++i) {
         String xpath = this.params.getValueAt("fieldparentattrxpath", i);
         String fieldName = this.params.getValueAt("fieldname", i);
         if (!OsUtils.isNullOrEmpty(xpath)) {
            String path = basePath + xpath;
            paths.put(path, fieldName);
         }
      }

      return paths;
   }

   @Override
   public void onRow(ActionContext context) throws ConnectorException {
      // The table definition is captured and merged with the columns loaded for the table name
      // only on the first row; later rows reuse it.
      if (super.tableDefinition == null) {
         super.tableDefinition = context.getSchema().getTableDefinition();
         ColumnMapper.mergeColumns(super.tableDefinition, ColumnMapper.loadColumns(context, context.getInputs().get("tablename")), "other:internalname");
      }

      context.push();
   }

   class XmlResponseHandler extends XmlResponseParser {
      private Hashtable<String, String> attributePaths = null;
      /**
       * Keyed by the element path plus a trailing "/", so a prefix test on a descendant path
       * ending in "/" cannot match a sibling whose name merely starts the same way.
       */
      private HashMap<String, String[]> attributeFilters = new HashMap();

      public XmlResponseHandler(ActionContext context) throws ServiceException {
         super(context);
      }

      public void setAttributePaths(Hashtable<String, String> paths) {
         this.attributePaths = paths;
      }

      public void addAttributeFilter(String path, XmlAttributes attributes) {
         int count = attributes.getLength();
         if (count == 0) {
            return;
         }

         String[] filters = new String[count];

         for(int i = 0; i < count; ++i) {
            filters[i] = "[@" + attributes.getName(i) + "=" + attributes.getValue(i) + "]";
         }

         this.attributeFilters.put(path, filters);
      }

      private void writeFilteredValues(String path) throws ServiceException {
         // Works only while rows are being emitted and attribute paths are set. Only the first
         // filter key lying strictly above the path is handled, and entries are added only for
         // expanded paths present in values.
         if (this.emitRows && this.attributePaths != null) {
            for (String key : this.attributeFilters.keySet()) {
               if (!path.equals(key) && (path + "/").startsWith(key)) {
                  String[] expanded = this.expandPaths(path);
                  if (expanded == null) {
                     return;
                  }

                  for (String expandedPath : expanded) {
                     if (this.values.containsKey(expandedPath)) {
                        this.collector.add(expandedPath, (String)this.values.get(expandedPath), this.ignoreText ? null : this.text.toString());
                     }
                  }
                  return;
               }
            }
         }
      }

      public String[] expandPaths(String path) {
         String[] filters = null;
         String suffix = null;
         Iterator keys = this.attributeFilters.keySet().iterator();

         String[] result;
         while(true) {
            while(true) {
               if (!keys.hasNext()) {
                  if (filters == null) return null;
                  result = new String[filters.length];

                  for(int i = 0; i < filters.length; ++i) {
                     result[i] = path + filters[i] + suffix;
                  }

                  return result;
               }

               String key = (String)keys.next();
               if (!path.equals(key) && (path + "/").startsWith(key)) {
                  int length = key.length();
                  suffix = path.substring(length - 1);
                  path = path.substring(0, length - 1);
                  filters = this.attributeFilters.get(path + "/");
               }
            }
         }
      }

      @Override
      public void startElement(String uri, String qName, String localPart, boolean empty) {
         if (this.error == null) {
            try {
               // The namespace prefix is dropped, so "t:ItemId" becomes "ItemId", because the
               // configured paths use local names only.
               int colon = qName.indexOf(':');
               if (colon > 0) {
                  this.localName = qName.substring(colon + 1);
               } else {
                  this.localName = qName;
               }

               String path = this.currentPath.toString() + "/" + this.localName;
               if (this.attributePaths != null && this.attributePaths.containsKey(path)) {
                  // Filters are taken from the attributes of the element now opening, before the
                  // base parser handles it.
                  this.addAttributeFilter(path + "/", this.currentAttributes);
               }
            } catch (Exception e) {
               this.error = e;
            }

            super.startElement(uri, qName, localPart, empty);
         }
      }

      @Override
      public void endElement(String uri, String qName, String localPart, boolean empty) {
         if (this.error == null) {
            if (qName.indexOf(':') > 0) {
               this.localName = qName.substring(qName.indexOf(':') + 1);
            } else {
               this.localName = qName;
            }

            String path = this.currentPath.toString();

            try {
               // Filtered values for the element are written before the base class handles the end
               // tag; a failure is stored rather than thrown.
               this.writeFilteredValues(path);
            } catch (Exception e) {
               this.error = e;
            }

            super.endElement(uri, qName, localPart, empty);
         }
      }
   }
}
