/*
 * Builds and sends an Exchange Web Services FindItem SOAP request for the table and parameters in
 * the action context, then parses the reply with a SoapResponseReader. execute checks the
 * parameters and resolves the folder ids, impersonation header, item shape, restriction, sort, and
 * either a calendar view or an indexed page view. It fills these into one envelope template and
 * sends it. On a NoError reply, rows go to this object as the reader's listener; any other reply
 * or a SOAP fault becomes an ExchangeError exception. prepare loads the connection's field map on
 * first use and maps it against the table's columns.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExchangeFindItemOperation extends EwsRequestBuilder implements CommandInterface, RowListener {

   @Override
   public void execute(ActionContext ctx) throws ConnectorException {
      // The context is stored in the params field first, and every parameter read below goes
      // through it.
      this.params = ctx;
      SoapResponseReader reader = new SoapResponseReader(params);

      // Maps response element paths to column names for the reader. Whichever branch parses the
      // reply fills it.
      Hashtable<String, String> elemMap = new Hashtable<>();
      configure();

      // check if we should use the platform http client
      if (StringUtil.isEnabled()) {
         StringUtil.apply(params, null);
         // set property to enable the use of the platform http client library
         request.addOption("UsePlatformHTTPClient=true");
      }

      String tableName = params.getParam("tablename");
      String itemid = params.getParam("itemid");

      // Tables whose lowercased name begins with calendar_modifiedoccurrences need an itemid. An
      // empty one fails here, before any request is built.
      if (!StringUtil.isEmpty(tableName) && tableName.toLowerCase().startsWith("calendar_modifiedoccurrences") && StringUtil.isEmpty(itemid)) {
         throw ExceptionFactory.create(new ErrorInfo.Builder()
            .withCode(393218)
            .withMessage("You must specify the ItemId for this operation.")
            .build());
      }

      String traversal = getTraversal();
      String baseShape = "IdOnly";

      // foldername defaults to the empty string, so the lowercase calendar comparison below never
      // meets null.
      String foldername = StringUtil.orDefault(params.getParam("foldername"), "");
      String parentfolderid = params.getParam("parentfolderid");
      String customfolderid = params.getParam("customfolderid");
      String limit = "";
      String platform = getPlatform();

      String filter = params.getParam("filter");
      String queryType = params.getParam("sortorder");
      String orderBy = "";

      String sortorder = StringUtil.orDefault(params.getParam("sortorder"), "");
      String searchString = "";

      boolean calview = StringUtil.toBoolean(params.getParam("UseCalendarView"), false);
      String archivename = params.getParam("useinplacearchive");
      boolean archive = StringUtil.toBoolean(params.getParam("useinplacearchive"), false);
      String archiveserver = null;
      // The archive table name is read from the connection only when useinplacearchive is true;
      // otherwise archiveserver stays null.
      if (archive) {
         archiveserver = StringUtil.orDefault(params.getConnection().getValue("ArchiveTableName"), null);
      }

      boolean showcustomfoldersastables = StringUtil.toBoolean(
      ((EngineConnection)ctx.getObject("connection")).getValue("showcustomfoldersastables"),
      false);

      String folderIds;
      // Uses the first non-empty value of customfolderid, parentfolderid and foldername, falling
      // back to "*". The second argument is false for ids and true for names. For example, with
      // foldername Inbox and both ids empty, the call is buildFolderIds("Inbox", true, ...).
      if (!StringUtil.isEmpty(customfolderid)) {
         folderIds = buildFolderIds(customfolderid, false, params.getParam("platform"), archive, archiveserver, showcustomfoldersastables);
      } else if (!StringUtil.isEmpty(parentfolderid)) {
         folderIds = buildFolderIds(parentfolderid, false, params.getParam("platform"), archive, archiveserver, showcustomfoldersastables);
      } else if (!StringUtil.isEmpty(foldername)) {
         folderIds = buildFolderIds(foldername, true, params.getParam("platform"), archive, archiveserver, showcustomfoldersastables);
      } else {
         folderIds = buildFolderIds("*", true, params.getParam("platform"), archive, archiveserver, showcustomfoldersastables);
      }

      String impersonationNode;
      String sEmail = params.getParam("ImpersonationUser");
      String sImpersonationType = params.getParam("ImpersonationType");

      impersonationNode = buildImpersonation(sEmail, sImpersonationType);

      // pagesize and limit default to -1, which leaves MaxEntriesReturned out of the views.
      // nextpage defaults to 0, the first offset.
      int pageSize = StringUtil.toInt(params.getParam("pagesize"), -1);
      int rowLimit = StringUtil.toInt(params.getParam("limit"), -1);
      int nextPage = StringUtil.toInt(params.getParam("nextpage"), 0);

      String fieldUris = buildFieldUris(params);

      // Field URIs are wrapped in AdditionalProperties only when there are any, so an empty result
      // adds nothing to the item shape.
      if (!StringUtil.isEmpty(fieldUris)) {
         fieldUris = StringUtil.format(
               "        <t:AdditionalProperties>\r\n" + "{0}" + "        </t:AdditionalProperties>\r\n",
               new String[] {fieldUris});
      }

      // A filter is inserted as given inside Restriction. With no filter, the {5} slot stays
      // empty.
      if (!StringUtil.isEmpty(filter)) {
         searchString = "      <m:Restriction>{0}</m:Restriction>\r\n";
         searchString = StringUtil.format(searchString, new String[] {filter});
      }

      String view;
      // The calendar view is used only for a folder named calendar, in any case, with
      // UseCalendarView true. It then replaces paging, and the restriction and sort order are
      // dropped. Otherwise nextpage becomes the page offset and pagesize the page limit.
      if (foldername.toLowerCase().equals("calendar") && calview) {
         view = buildCalendarView(rowLimit, params.getParam("CalendarStartValue"), params.getParam("CalendarEndValue"));
         searchString = "";
         sortorder = "";
      } else {
         view = buildPagedItemView(nextPage, pageSize);
      }
      // Slots {0} to {8} are filled below in the order marked there. {8} lands inside soap:Header
      // as the impersonation node, and {7} lands inside ParentFolderIds.
      String soap = ""
          + "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
          + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"
          + "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n"
          + "               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\r\n"
          + "               xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n"
          + "  <soap:Header>\r\n"
          + "    <t:RequestServerVersion Version=\"{0}\" />\r\n"
          + "{8}"
          + "  </soap:Header>\r\n"
          + "  <soap:Body>\r\n"
          + "    <m:FindItem Traversal=\"{1}\">\r\n"
          + "      <m:ItemShape>\r\n"
          + "        <t:BaseShape>{2}</t:BaseShape>\r\n"
          + "{3}"
          + "      </m:ItemShape>\r\n"
          + "{4}"
          + "{5}"
          + "{6}"
          + "      <m:ParentFolderIds>\r\n"
          + "{7}"
          + "      </m:ParentFolderIds>\r\n"
          + "    </m:FindItem>\r\n"
          + "  </soap:Body>\r\n"
          + "</soap:Envelope>";

     soap = StringUtil.format(soap, new String[] {platform //0
                                                 , traversal //1
                                                 , baseShape//2
                                                 , fieldUris //3
                                                 , view //4
                                                 , searchString //5
                                                 , sortorder //6
                                                 , folderIds //7
                                                 , impersonationNode}); //8

     SoapRequest doc = new SoapRequest(request);
     doc.setBody(soap);
     String response = "";

     try {

        response = new SoapClient().send(doc);
        // The content type is read from the request after send. Anything not containing xml, in
        // any case, is rejected before the reader loads it.
        String contentType = doc.getContentType();

        if (!contentType.toLowerCase().contains("xml"))
           throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
        reader.load(contentType);

        int rowcount = -1;
        int total  = 0;
        int indexOffset = 0;

        // Any reply without the text NoError is treated as an error, and only its first response
        // message is read.
        if (response.indexOf("NoError") < 0) {
           // Process the error response
           elemMap.put("/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/ResponseCode", "ResponseCode");
           elemMap.put("/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/MessageText", "MessageText");
           reader.setRoot("");
           reader.mapPaths(elemMap, "/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage", false);
           reader.parse(response);
           ArrayList<RecordSet> records = reader.getRows();
           // A message text of Id is malformed, in any case, gets the dedicated malformed
           // exception. Any other error carries the response code in brackets followed by the
           // message text.
           if(StringUtil.equalsIgnoreCase(records.get(0).getValue("MessageText"), "Id is malformed.")) {
              throw ExceptionFactory.createMalformed(new ErrorInfo.Builder().withMessage("Id is malformed.").build());
           } else {
              throw ExceptionFactory.create(new ErrorInfo.Builder()
                    .withCode(327686)
                    .withMessage("ExchangeError [" + records.get(0).getValue("ResponseCode") + "] " + records.get(0).getValue("MessageText"))
                    .build());
           }

        } else {
           elemMap.put("/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/RootFolder@TotalItemsInView", "TotalItemsInView");
           elemMap.put("/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/RootFolder@IncludesLastItemInRange", "IncludesLastItemInRange");
           elemMap.put("/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/RootFolder@IndexedPagingOffset", "IndexedPagingOffset");

           reader.setStrict(true);
           reader.setSkipEmpty(true);
           reader.setTrimValues(true);

           reader.setAggregateMap(mapAggregatePaths("/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/RootFolder"));
           String fullPath = "/Envelope/Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/RootFolder";
           String rootElement = getItemPath(foldername);
           // The row path is the RootFolder path with getItemPath(foldername) appended, so the
           // folder name decides which item elements become rows.
           reader.mapPaths(elemMap, fullPath + rootElement, true);

           // This object is registered as the reader's RowListener. finish is called only after
           // parse has read the whole reply.
           reader.setListener(this);
           reader.parse(response);
           reader.finish();

        }
     } catch (Exception ex) {
        // Exceptions thrown in the try land here, including the error-response ones built above. A
        // reply containing <s:Fault> is re-parsed for faultcode and faultstring, and the first
        // pair is reported as an ExchangeError instead.
        if (!StringUtil.isEmpty(response) && (response.indexOf("<s:Fault>") > -1 )) {
           elemMap.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
           elemMap.put("/Envelope/Body/Fault/faultstring", "MessageText");
           reader.setRoot("");
           reader.mapPaths(elemMap, "/Envelope/Body/Fault", false);
           reader.parse(response);
           ArrayList<RecordSet> records = reader.getRows();

           throw ExceptionFactory.create(new ErrorInfo.Builder().withMessage("ExchangeError [" + records.get(0).getValue("ResponseCode") + "] "
                 + records.get(0).getValue("MessageText")).build());
           
        } else if(calview && StringUtil.containsIgnoreCase(StringUtil.describe(ex),
              "You have exceeded the maximum number of objects that can be returned for the find operation. Use paging to reduce the result size and try your request again.", 
              true)){          
           // With a calendar view, the server's too-many-objects message is replaced by one asking
           // for a shorter interval between start and end.
           throw ExceptionFactory.create(new ErrorInfo.Builder().withMessage("You have exceeded the maximum number of objects that can be returned for the find operation. Please give a smaller interval between start and end. The maximum limit is 1000.").build());
          
        } else {
           // All other failures, including the error-response exceptions from the NoError check,
           // are passed through ExceptionFactory.create.
           throw ExceptionFactory.create(ex);
        }

     } finally {
        // The request is closed whether sending succeeded or failed.
        doc.close();
     }

  }


   /**
    * Formats a CalendarView element with an optional MaxEntriesReturned and start and end dates in
    * yyyy-MM-dd'T'HH:mm:ssZ. With limit 50 the element begins <m:CalendarView
    * MaxEntriesReturned="50" StartDate=...; a limit of 0 or less leaves the attribute out.
    */
   private String buildCalendarView(int limit, String startDate, String endDate) throws ConnectorException {

        String calview=
        "      <m:CalendarView {0}StartDate=\"{1}\" EndDate=\"{2}\" />\r\n";


        String fmt = "";
        String value = "";
        String after = "\" /></t:fielduriorconstant>";
        value = "value=\"";
        String tdaystr = "";
        String ndaystr = "";
        DateFormatter tday = null;
        DateFormatter nday = null;

        if (limit > 0) {
           fmt =  "MaxEntriesReturned=\"" + limit + "\" " ;
        }
        try {
           // a missing bound is taken one step away from the given one
           if (StringUtil.isEmpty(startDate)) {
              nday = DateFormatter.parse(endDate);
              tday = DateFormatter.parse(endDate);
              tday.setOffset(-1);
           } else if (StringUtil.isEmpty(endDate)) {
              tday = DateFormatter.parse(startDate);
              nday = DateFormatter.parse(startDate);

              nday.setOffset(1);
           } else {
              tday = DateFormatter.parse(startDate);
              nday = DateFormatter.parse(endDate);
           }

           ndaystr = nday.format("yyyy-MM-dd'T'HH:mm:ssZ");
           tdaystr = tday.format("yyyy-MM-dd'T'HH:mm:ssZ");
        } catch (Exception ex) {
           // Any parse or format failure for either bound becomes the single Error parsing date
           // values. exception.
           throw ExceptionFactory.create(new ErrorInfo.Builder().withMessage("Error parsing date values.").build());
        }
        calview = StringUtil.format(calview, new String[] {fmt, tdaystr, ndaystr});
        return calview;
     }

   /**
    * Builds an IndexedPageItemView counted from the beginning. With offset 0 and limit 100 it
    * gives <m:IndexedPageItemView MaxEntriesReturned="100" Offset="0" BasePoint="Beginning"/>, and
    * a limit of 0 or less omits MaxEntriesReturned.
    */
   private String buildPagedItemView (int offset, int limit) throws ConnectorException  {
      String pagedItem = "      <m:IndexedPageItemView {0}Offset=\"" + offset + "\" BasePoint=\"Beginning\"/>\r\n";
      String pgStr = "";
      if (limit > 0) {
         pgStr = "MaxEntriesReturned=\"" + limit + "\" ";
      }
      pagedItem = StringUtil.format(pagedItem, new String[] {pgStr});
      return pagedItem;
   }

   @Override
   public String getDefaultValue() {
      return "";
   }

   @Override
   public void prepare(ActionContext ctx) throws ConnectorException {

      // The field map is loaded and mapped to the table's columns under other:internalname only on
      // the first prepare for this instance. Later calls reuse it.
      if (this.fieldMap == null){
         this.fieldMap = ctx.getConnection().getFieldMap();
         ColumnMapper.map(fieldMap, ColumnMapper.loadColumns(ctx, ctx.getParams().getValue("tablename")), "other:internalname");
      }
      // The context is closed on every call, after the map is ready.
      ctx.close();

   }

   @Override
   public void onRecords(ArrayList<RecordSet> records) throws ConnectorException {
      
   }
}
