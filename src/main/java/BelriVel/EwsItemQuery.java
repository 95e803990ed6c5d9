/*
 * Runs a SQL-style query against Exchange Web Services tables by choosing one of four operations
 * (get or find, for items or folders). It fills requestParams with the filter, sort, paging values
 * and one set of field* entries per requested column, then runs that operation with this object as
 * row handler. processRow reshapes each returned record, commits it to the context, advances
 * rowOffset and collects paging text and folders with children. saveNextPageState turns that state
 * into continuation tokens for the page provider, which a later execute reads back from the
 * rows@next property.
 */
package BelriVel;

import java.util.Hashtable;
import java.util.Vector;

public class EwsItemQuery extends ExchangeItemQuery implements CommandInterface, ParameterizedOperation {

   private ActionContext context;
   private static String calendarTable = "calendar";
   /**
    * recurringFieldNames and recurringTypeFields are read together by index in filterSelectFields.
    */
   public static String[] recurringFieldNames = { "IsRecurring" };
   private static String[] recurringFlagValues = { "true" };
   private static String[] recurringTypeFields = { "CalendarItemType" };
   private static String[] recurringMasterValue = { "RecurringMaster" };
   /**
    * Used both to expand {rec_type} xpaths into one field per type and, in processRow, to
    * recognize the type prefix of returned recurrence columns.
    */
   public static String recurrenceTypes = "RelativeYearlyRecurrence,AbsoluteYearlyRecurrence," + "RelativeMonthlyRecurrence," + "AbsoluteMonthlyRecurrence,WeeklyRecurrence,"
         + "DailyRecurrence,DailyRegeneration,WeeklyRegeneration,MonthlyRegeneration,YearlyRegeneration";
   /**
    * Plays the same two roles for {rec_dur} xpaths and the Recurrence_Duration column.
    */
   private static String recurrenceDurations = "NoEndRecurrence,EndDateRecurrence,NumberedRecurrence";
   private static String getItemOperation = "ewsGetItem";
   private static String getFolderOperation = "ewsGetFolder";
   private static String findItemOperation = "ewsFindItem";
   private static String findFolderOperation = "ewsFindFolder";
   /**
    * Page size when IncludeContent drives paging; page n starts at item 250 * (n - 1), so page 3
    * starts at 500.
    */
   private static int defaultPageSize = 250;

   /**
    * Rows committed so far: processRow increments it, and a rows@next token can overwrite it with
    * a stored offset.
    */
   private int rowOffset = 0;
   private int rowLimit = 0;
   private boolean useCalendarView = false;
   /**
    * Folder depth reached by shallow traversal: restored from the token's parent part, written one
    * higher into child-folder tokens, and compared with directoryDepth in processRow.
    */
   private int parentFolderOffset = 0;

   private Hashtable fieldNames = new Hashtable();
   /**
    * Maps a lowercased request xpath to a lowercased column name, so processRow can rename values
    * returned under path-derived names.
    */
   private Hashtable<String, String> fieldXPathKeys = new Hashtable<String, String>();
   private int totalItemsInView;
   private boolean includesLastItem;
   private int pageNumber = 1;
   private boolean includeContent;
   private int pageSize;
   private String itemId = "";
   private String folderId = "";
   private TableSchema fieldSet = new TableSchema();

   private PageProvider pageProvider;
   private String traversal = "";
   boolean shallowTraversal = false;
   private boolean isFolderQuery = false;
   private Vector<String[]> mirrorFields = new Vector<String[]>();
   private String nextParentFolderId = "";
   private String[] parentFolderIds = new String[0];

   boolean lastPageReached = false;
   private String indexedPagingOffset = "";
   private String totalItemsText = "";
   private String includesLastItemText = "";
   private int childFolderCount = 0;
   private int directoryDepth;
   private int pageSizeSetting;
   /**
    * Accumulates "folderid|childcount;" entries from the current page for saveNextPageState.
    */
   private String folderChildrenPending = "";
   private SourceRow customFolder;

   @Override
   public void execute(ActionContext context) throws ConnectorException {

      this.context = context;

      initialize(context, true);
      // -1 when unset, which processRow treats as no depth limit.
      this.directoryDepth = StringUtil.toInt(connection.getProperty("DirectoryRetrievalDepth"), -1);
      this.pageSizeSetting = StringUtil.parseInt(connection.getProperty("pagesize"));

      pageProvider = (PageProvider)this.context.getAttribute("pageprovider");

      String bodyType = null;

      // Any other BodyType value leaves bodyType null, and that null is still written to
      // requestParams.
      if (StringUtil.equalsIgnoreCase(connection.getProperty("BodyType"), "html")) {
         bodyType = "HTML";
      } else if (StringUtil.equalsIgnoreCase(connection.getProperty("BodyType"), "text")) {
         bodyType = "Text";
      } else if (StringUtil.equalsIgnoreCase(connection.getProperty("BodyType"), "best")) {
         bodyType = "Best";
      }

      requestParams.setValue("bodytype", bodyType);

      String filter = statementRunner.buildFilter(requestParams);
      String sortOrder = statementRunner.getSortOrder();
      String selectFields = filterSelectFields(statementRunner.getSelectList(), tableName);
      String blankA = "";
      String blankB = "";
      // -1 marks a query without LIMIT; every later limit check tests rowLimit > 0.
      this.rowLimit = query.getLimit() == null ? -1 : query.getLimit().getRowCount();
      String blankC = "";

      // Content mode never applies to the Folders table or to the two attendee tables.
      this.includeContent = (StringUtil.toBoolean(connection.getProperty("IncludeContent"), false) && !tableName.equalsIgnoreCase("Folders")
            && !tableName.equalsIgnoreCase("Calendar_OptionalAttendees") && !tableName.equalsIgnoreCase("Calendar_RequiredAttendees"));

      useCalendarView = StringUtil.toBoolean(requestParams.getValue("UseCalendarView"), false);
      itemId = (String) statementRunner.getKeyValues().get("itemid");
      folderId = (String) statementRunner.getKeyValues().get("folderid");

      // Single-row when IsSingleRowFetch is set, or when rowOffset (not yet restored from
      // rows@next) is 0 and the limit is exactly 1, as with LIMIT 1 on a fresh query.
      boolean isSingleRowFetch = (!StringUtil.toBoolean(requestParams.getValue("IsSingleRowFetch"), false) && (this.rowOffset != 0 || this.rowLimit != 1)) ? false
            : true;

      // Attendee rows are read from one calendar item, so these tables need an itemid key value.
      if ((StringUtil.equalsIgnoreCase(tableName, "Calendar_OptionalAttendees") || StringUtil.equalsIgnoreCase(tableName, "Calendar_RequiredAttendees")) && StringUtil.isEmpty(itemId)) {
         throw ExceptionFactory.create(new ErrorInfo.Builder().message("An ItemId must be specified to query the " + tableName + " table.").build());
      }

      if (StringUtil.toBoolean(connection.getProperty("showcustomfoldersastables"), false)) {
         customFolder = ColumnMapper.lookupTable(connection, tableName, false);

         String customFolderId = customFolder.getProperty("other:customfolderid");
         if (!StringUtil.isEmpty(customFolderId)) {
            requestParams.setValue("customfolderid", customFolderId);
         }
      }

      // Precedence: content mode forces GetItem, with ids found first by fetchItemIds; then an
      // explicit operationname; then Folders picks the folder get or find; any other table picks
      // the item get or find.
      String operation;
      if (includeContent) {
         operation = getItemOperation;
      } else if (!StringUtil.isEmpty(context.getProperty("operationname"))) {
         operation = context.getProperty("operationName");
      } else if (tableName.equalsIgnoreCase("Folders")) {
         operation = ((isSingleRowFetch) ? getFolderOperation : findFolderOperation);
      } else {
         operation = ((isSingleRowFetch) ? getItemOperation : findItemOperation);
      }

      applyImpersonation();

      // An empty operation name falls back to the find operation for the table.
      if (operation.length() == 0) {
         operation = StringUtil.equalsIgnoreCase(tableName, "Folders") ? findFolderOperation : findItemOperation;
      }

      String parentFolderId = statementRunner.getParentFolderId();
      // Kept for processRow, which zeroes the child count of a folder that is itself one of these
      // parents.
      parentFolderIds = StringUtil.split(parentFolderId, true, ',');

      requestParams.setValue("parentfolderid", parentFolderId);

      int maxRows = 0;
      pageSize = 0;
      boolean exhausted = false;

      traversal = context.getProperty("traversal");
      // An empty traversal counts as shallow.
      shallowTraversal = (StringUtil.equalsIgnoreCase(traversal, "Shallow") || StringUtil.isEmpty(traversal));

      // The calendar view and shallow folder searches are sent without a filter.
      if (useCalendarView || (shallowTraversal && StringUtil.equalsIgnoreCase(operation, findFolderOperation))) {
         filter = "";
      }

      RecordSet recordSet = context.createRecord();

      recordSet.setValue("query:table", tableName);
      recordSet.setValue("connectionobject", connection.getProperty("connectionobject"));

      // "*" uses the table schema itself; otherwise each listed column is looked up by its
      // lowercased name.
      if (selectFields.equalsIgnoreCase("*")) {
         fieldSet = tableRef;
      } else {
         for (String fieldName : StringUtil.split(selectFields.toLowerCase(), true, ',')) {
            fieldSet.addColumn(tableRef.getColumn(fieldName));
         }
      }

      for (ColumnInfo ci : fieldSet.getColumns()) {
         String name = ci.getName();
         String xPath = StringUtil.valueOrDefault(ci.getProperty("other:xPath"), "");
         String fieldUri = StringUtil.valueOrDefault(ci.getProperty("other:fielduri"), "");
         String fieldIndex = StringUtil.valueOrDefault(ci.getProperty("other:fieldindex"), "");
         String fieldOperation = StringUtil.valueOrDefault(ci.getProperty("other:operation"), "");
         String fieldFolders = StringUtil.valueOrDefault(ci.getProperty("other:fieldfolders"), "");
         String aggregateXPath = StringUtil.valueOrDefault(ci.getProperty("other:aggregatexPath"), "");
         String parentAttrXPath = StringUtil.valueOrDefault(ci.getProperty("other:parentattrxpath"), "");

         // Columns without other:xPath default to the table's folder path plus the column name.
         xPath = StringUtil.isEmpty(xPath) ? folderPathFor(tableName) + "/" + name : xPath;

         addMirrorField(ci, context, "other:mirror", mirrorFields, query.getStatement().getWhere());

         // Get operations request every selected column; FindItem only those whose other:operation
         // is ewsFindItem; FindFolder only those with an empty other:fieldfolders. The six field*
         // values are always set together for each requested entry.
         if (operation.equals(getItemOperation) || operation.equals(getFolderOperation)
               || (operation.equals(findItemOperation) && fieldOperation.equals(findItemOperation))
               || (operation.equals(findFolderOperation) && (StringUtil.isEmpty(fieldFolders) || (!StringUtil.isEmpty(blankA) && fieldFolders.indexOf(blankA) > -1)))) {
            String recType;

            if (!fieldNames.containsKey(name)) {
               fieldNames.put(name.toLowerCase(), name);
            }

            // Wildcard xpaths are expanded once per recurrence type or duration.
            if (xPath.indexOf("{rec_type}") > -1) {
               // For example, Recurrence_Interval becomes ten entries named
               // WeeklyRecurrence_Recurrence_Interval and so on, each with {rec_type} replaced in
               // its xpath; names without the recurrence_ prefix keep the plain column name.
               String[] recTypes = StringUtil.tokenize(recurrenceTypes, ",");

               for (String rt : recTypes) {
                  recType = rt;

                  if (StringUtil.equalsIgnoreCase(name, "Recurrence_Interval")) {
                     requestParams.setValue("fieldname#", recType + "_" + name);
                  } else if (name.toLowerCase().startsWith("recurrence_")) {
                     requestParams.setValue("fieldname#", recType + "_" + name);
                  } else {
                     requestParams.setValue("fieldname#", name);
                  }

                  requestParams.setValue("fieldotherxpath#", xPath.replace("{rec_type}", recType));
                  requestParams.setValue("fielduri#", fieldUri);
                  requestParams.setValue("fieldindex#", fieldIndex);
                  requestParams.setValue("fieldaggregatexpath#", aggregateXPath);
                  requestParams.setValue("fieldparentattrxpath#", parentAttrXPath);

                  fieldXPathKeys.put(xPath.replace("{key}", "/" + fieldIndex).toLowerCase(), name.toLowerCase());
               }
            } else if (xPath.indexOf("{rec_dur}") > -1) {
               // Three entries, one per duration; only Recurrence_StartDate takes the duration as
               // a name prefix.
               String[] recTypes = StringUtil.tokenize(recurrenceDurations, ",");

               for (String rt : recTypes) {
                  recType = rt;

                  if (StringUtil.equalsIgnoreCase(name, "Recurrence_StartDate")) {
                     requestParams.setValue("fieldname#", recType + "_" + name);
                  } else {
                     requestParams.setValue("fieldname#", name);
                  }

                  requestParams.setValue("fieldotherxpath#", xPath.replace("{rec_dur}", recType));
                  requestParams.setValue("fielduri#", fieldUri);
                  requestParams.setValue("fieldindex#", fieldIndex);
                  requestParams.setValue("fieldaggregatexpath#", aggregateXPath);
                  requestParams.setValue("fieldparentattrxpath#", parentAttrXPath);

                  fieldXPathKeys.put(xPath.replace("{key}", "/" + fieldIndex).toLowerCase(), name.toLowerCase());
               }
            } else {
               requestParams.setValue("fieldname#", name);
               requestParams.setValue("fieldotherxpath#", xPath);
               requestParams.setValue("fielduri#", fieldUri);
               requestParams.setValue("fieldindex#", fieldIndex);
               requestParams.setValue("fieldaggregatexpath#", aggregateXPath);
               requestParams.setValue("fieldparentattrxpath#", parentAttrXPath);

               fieldXPathKeys.put(xPath.replace("{key}", "/" + fieldIndex).toLowerCase(), name.toLowerCase());
            }
         }
      }

      // processRow reads FolderId and ChildFolderCount from every shallow FindFolder row to queue
      // child folders, so both are added when an explicit select list lacks them.
      if (shallowTraversal && !StringUtil.equalsIgnoreCase(selectFields, "*") && StringUtil.equalsIgnoreCase(operation, findFolderOperation)) {
         // A shallow folder search always requests the FolderId
         String[] selectFieldList = StringUtil.tokenize(selectFields, ",");

         if (!StringUtil.contains(selectFieldList, "FolderId", true)) {
            selectFields = selectFields + ",FolderId";

            requestParams.setValue("fieldotherxpath#", "/Folders/Folder/FolderId@Id");
            requestParams.setValue("fielduri#", "folder:FolderId");
            requestParams.setValue("fieldname#", "FolderId");
            requestParams.setValue("fieldindex#", "");
            requestParams.setValue("fieldaggregatexpath#", "");
            requestParams.setValue("fieldparentattrxpath#", "");
         }

         // We also want to bring the ChildFolderCount when we're going shallow too.
         if (!StringUtil.contains(selectFieldList, "ChildFolderCount", true)) {
            selectFields = selectFields + ",ChildFolderCount";

            requestParams.setValue("fieldotherxpath#", "/Folders/Folder/ChildFolderCount");
            requestParams.setValue("fielduri#", "folder:ChildFolderCount");
            requestParams.setValue("fieldname#", "ChildFolderCount");
            requestParams.setValue("fieldindex#", "");
            requestParams.setValue("fieldaggregatexpath#", "");
            requestParams.setValue("fieldparentattrxpath#", "");
         }
      }

      if (!StringUtil.isEmpty(filter)) {
         requestParams.setValue("filter", filter);
      }

      if (!StringUtil.isEmpty(sortOrder)) {
         requestParams.setValue("sortorder", sortOrder);
      }

      if (rowLimit > 0) {
         requestParams.setValue("limit", rowLimit + "");
      }

      if (!StringUtil.isEmpty(selectFields)) {
         requestParams.setValue("select", selectFields);
      }

      requestParams.setValue("url", context.getProperty("server"));
      requestParams.setValue("foldername", tableName.toLowerCase());
      requestParams.setValue("tablename", tableName);

      // An explicit itemid makes GetItem fetch that item directly, so the id-finding step of
      // content mode is skipped.
      if (!StringUtil.isEmpty(itemId) && includeContent) {
         includeContent = false;
      }

      // Without an id, GetItem derives one from the table name and filter.
      if (operation.equals(getItemOperation) && !includeContent && StringUtil.isEmpty(itemId)) {
         itemId = getItemId(tableName, filter);
      }

      // A token containing "|" carries maxRows|offset|exhausted, optionally followed by a fourth
      // part; for example "500|250|false" sets maxRows 500, rowOffset 250 and nextpage 250. A
      // token without "|" is a child-folder page "ids:depth".
      if (!StringUtil.isEmpty(context.getProperty("rows@next"))) {
         String[] pageState = StringUtil.split(context.getProperty("rows@next"), false, '|');

         if (pageState.length > 1) {
            maxRows = StringUtil.toInt(pageState[0], -1);

            // maxRows only tightens a positive limit: with LIMIT 1000 and maxRows 500 the limit
            // becomes 500.
            if ((maxRows > 0) && (maxRows < rowLimit)) {
               rowLimit = maxRows;
            }

            rowOffset = StringUtil.toInt(pageState[1], -1);
            // A missing third part means not exhausted; an unparsable one defaults to true for the
            // two get operations.
            exhausted = pageState.length > 2 ? StringUtil.toBoolean(pageState[2], (operation.equals(getItemOperation) || operation.equals(getFolderOperation))) : false;

            requestParams.setValue("nextpage", rowOffset + "");
         } else {
            // A single entry holds the parent folder id and its offset.
            pageState = StringUtil.split(pageState[0], false, ':');

            // For "A;B:1" the parent folder id becomes "A;B" and parentFolderOffset 1; with only
            // two parts, nextpage is then set to the current rowOffset below.
            requestParams.setValue("parentfolderid", pageState[0]);
            nextParentFolderId = pageState[0];
            parentFolderOffset = StringUtil.toInt(pageState[1], -1);
            requestParams.setValue("parentfolderid", pageState[0]);
            requestParams.setValue("parentfoldername", "");
         }

         // The fourth part is a page number in content mode, so 3 gives nextpage 500; otherwise it
         // is "parentId:depth" for the folder traversal.
         if (pageState.length > 3) {
            if (includeContent) {
               pageNumber = StringUtil.parseInt(pageState[3]);
               requestParams.setValue("nextpage", (defaultPageSize * (pageNumber - 1)) + "");
            } else {
               String[] parentState = StringUtil.tokenize(pageState[3], ":");
               nextParentFolderId = parentState[0];
               parentFolderOffset = StringUtil.toInt(parentState[1], -1);

               requestParams.setValue("parentfolderid", nextParentFolderId);
            }
         } else {
            requestParams.setValue("nextpage", rowOffset + "");
         }
      }

      // Content mode with rowLimit 600: pages 1 and 2 ask for 250 rows each, and page 3 asks for
      // 600 - 500 = 100.
      if (includeContent) {
         // On the last page only the rows still missing up to the limit are requested.
         if ((rowLimit > 0) && (rowLimit < (defaultPageSize * pageNumber))) {
            pageSize = rowLimit - (defaultPageSize * (pageNumber - 1));
         } else {
            pageSize = defaultPageSize;
         }

         requestParams.setValue("pagesize", pageSize + "");
      } else {
         // Otherwise the pagesize property (default 100) is clipped to what remains: limit 120 at
         // offset 100 gives 20; with no limit, maxRows bounds it the same way.
         pageSize = StringUtil.toInt(connection.getProperty("pagesize"), 100);

         if ((rowLimit > 0) && ((pageSize + rowOffset) > rowLimit)) {
            pageSize = rowLimit - rowOffset;
         } else if ((maxRows > 0) && ((rowOffset + pageSize) > maxRows)) {
            pageSize = maxRows - rowOffset;
         }

         requestParams.setValue("pagesize", pageSize + "");
      }

      // Nothing runs once the token says exhausted, the limit is reached or the page size works
      // out to zero; in content mode an empty id list returns before any page state is saved.
      if (!exhausted && !((rowLimit > 0) && (rowOffset >= rowLimit)) && (pageSize != 0)) {
         if (includeContent) {
            itemId = fetchItemIds();

            if (StringUtil.isEmpty(itemId)) {
               return;
            }
         }

         entries.clear();

         if (operation.equals(getItemOperation)) {
            requestParams.setValue("ItemId", itemId);
            // This object is passed as the row handler for the operation's rows.
            context.runOperation(new ExchangeGetItemOperation(), requestParams, this);
         } else if (operation.equals(findItemOperation)) {
            context.runOperation(new ExchangeFindItemOperation(), requestParams, this);
            int itemCount = 1;
         } else if (operation.equals(getFolderOperation)) {
            requestParams.setValue("folderId", folderId);
            context.runOperation(new ExchangeGetFolderCommand(), requestParams, this);
         } else if (operation.equals(findFolderOperation)) {
            isFolderQuery = true;
            context.runOperation(new ExchangeFolderQuery(), requestParams, this);
         } else {
            throw ExceptionFactory.create(new ErrorInfo.Builder().message("The operation [" + operation + "] has not been mapped.").build());
         }

         // Runs after the operation so it sees the paging text and pending folders gathered by
         // processRow.
         saveNextPageState();
      }
   }

   /**
    * Records a [column name, WHERE value] pair for each column flagged with the mirror property
    * whose WHERE value is non-empty.
    */
   private void addMirrorField(ColumnInfo ci, ActionContext context, String mirrorProp, Vector<String[]> fields, DataSource dataSource) throws OperationException {
      if (StringUtil.toBoolean(ci.getProperty(mirrorProp), false)) {
         String value = ColumnMapper.lookupValue(dataSource, ci.getName());
         if (!StringUtil.isEmpty(value)) {
            fields.add(new String[] { ci.getName(), value });
         }
      }
   }

   /**
    * Only tables whose lowercased name contains "calendar" are changed: "Subject,IsRecurring"
    * becomes "Subject,IsRecurring,CalendarItemType", with names matched case-sensitively as
    * substrings.
    */
   private String filterSelectFields(String selectFields, String tableName) {
      if (tableName.toLowerCase().indexOf(calendarTable) < 0) {
         return selectFields;
      }

      String newSF = selectFields;

      for (int i = 0; i < recurringFieldNames.length; i++) {
         if (((newSF.indexOf(recurringFieldNames[i]) > -1) && (newSF.indexOf(recurringTypeFields[i]) < 0))) {
            newSF += "," + recurringTypeFields[i];
         }
      }

      return newSF;
   }

   /**
    * Content mode stores "total|offset|includesLast|nextPage". Otherwise queued child folders
    * become one "ids:depth+1" token per splitPages unit, followed by an offset token unless the
    * limit was reached or no paging text arrived.
    */
   public void saveNextPageState() throws OperationException {

      if (includeContent) {
         pageProvider.addPage(totalItemsInView + "|" + rowOffset + "|" + includesLastItem + "|" + (pageNumber + 1));
      } else {

         if (!StringUtil.isEmpty(folderChildrenPending)) {
            // The trailing ";" is removed before splitting, and pageSizeSetting bounds the total
            // child count per unit.
            String[] units = splitPages(folderChildrenPending.substring(0, folderChildrenPending.length() - 1), pageSizeSetting);

            for (String unit : units) {
               // A unit "A;B;" at depth 0 becomes "A;B:1".
               unit = unit.substring(0, unit.length() - 1) + ":" + (parentFolderOffset + 1);
               pageProvider.addPage(unit);
            }
         }

         if (!lastPageReached && !StringUtil.isEmpty(totalItemsText)) {
            pageProvider.addPage(totalItemsText + "|" + indexedPagingOffset + "|" + includesLastItemText
                  + ((!StringUtil.isEmpty(nextParentFolderId)) ? ("|" + nextParentFolderId + ":" + parentFolderOffset) : ""));
         }
      }
   }

   /**
    * Runs FindItem with the same parameters but selecting only itemid, takes the totals from the
    * first row, and returns up to rowLimit non-empty ids joined by commas, or an empty string when
    * there are none.
    */
   private String fetchItemIds() throws ConnectorException {
      RecordSet requestRows = context.createRecord();

      StringUtil.copyValues(requestParams, requestRows, false);
      requestRows.setValue("select", "itemid");

      RecordSet[] rows = context.runOperationForRows(new ExchangeFindItemOperation(), requestRows);
      String itemIdList = "";

      if (rows.length >= 1) {
         // grab the total item count
         totalItemsInView = StringUtil.parseInt(rows[0].getValue("totalitemsinview"));
         // See if the last item is in the set
         includesLastItem = StringUtil.toBoolean(rows[0].getValue("includeslastiteminrange"), true);

         StringBuilder idBuffer = new StringBuilder();
         String itemIdQualifiedColumn = "itemid@id";
         boolean hasRowLimit = (rowLimit > 0);

         int rowsLeft = hasRowLimit ? rowLimit : -1;

         // The id column may come namespace-prefixed, so the first name ending in ":itemid@id" is
         // used.
         for (String name : rows[0].getNames()) {
            if (name.endsWith(":" + itemIdQualifiedColumn)) {
               itemIdQualifiedColumn = name;
               break;
            }
         }

         for (RecordSet row : rows) {
            if (!StringUtil.isEmpty(row.getValue(itemIdQualifiedColumn))) {
               // With limit 2, the third non-empty id finds rowsLeft at 0 and stops the loop.
               if (hasRowLimit && (rowsLeft-- <= 0)) {
                  break;
               }

               idBuffer.append(row.getValue(itemIdQualifiedColumn)).append(",");
            }
         }

         if (idBuffer.length() > 0 && idBuffer.charAt(idBuffer.length() - 1) == ',') {
            itemIdList = idBuffer.substring(0, idBuffer.length() - 1);
         }
      } else {
         // No rows means there is nothing further to page through.
         includesLastItem = true;
      }

      return itemIdList;
   }

   @Override
   public String getSourceName() {
      return "";
   }

   @Override
   public void processRow(RecordSet record) throws ConnectorException {
      // Raw GetItem replies for attendee tables are expanded into rows by pushAttendees instead.
      if (!StringUtil.isEmpty(record.getValue("response"))) {
         pushAttendees(record.getValue("response"));
         return;
      }

      // Rows carrying TotalItemsInView supply the paging text used in rows@next and by
      // saveNextPageState.
      if (!StringUtil.isEmpty(record.getValue("TotalItemsInView"))) {
         indexedPagingOffset = StringUtil.valueOrDefault(record.getValue("IndexedPagingOffset"), "0");
         totalItemsText = record.getValue("TotalItemsInView");
         includesLastItemText = record.getValue("IncludesLastItemInRange");
      }

      // For each column matching "*@key*", the i-th key value names a column that receives the
      // i-th value of the base column (the name up to "@key").
      for (String name : record.getValues("*@key*")) {
         String[] keys = valuesOf(record, name);
         String[] keyed = valuesOf(record, StringUtil.tokenize(name, "@key")[0]);
         for (int i = 0; i < keys.length && i < keyed.length; i++) {
            record.setValue(keys[i], keyed[i]);
         }
      }

      // An entry whose key value is "Business" copies its _street, _city and other parts into
      // BusinessAddress_Street, BusinessAddress_City and so on.
      for (String entry : record.getValues("physicaladdresses_entry*key")) {
         String type = record.getValue(entry);
         String prefix = StringUtil.replace(entry, "@key", "");

         record.setValue(type + "Address_Street", record.getValue(prefix + "_street"));
         record.setValue(type + "Address_City", record.getValue(prefix + "_city"));
         record.setValue(type + "Address_State", record.getValue(prefix + "_state"));
         record.setValue(type + "Address_Country", record.getValue(prefix + "_countryorregion"));
         record.setValue(type + "Address_PostalCode", record.getValue(prefix + "_postalcode"));
      }

      // A value under "WeeklyRecurrence_Recurrence_Interval" sets Recurrence_Type to
      // WeeklyRecurrence and copies the value to Recurrence_Interval; a duration prefix sets
      // Recurrence_Duration instead.
      String[] recurrenceValues = record.getValues("*recurrence_recurrence_*");

      if (recurrenceValues.length > 0) {
         for (String recType : recurrenceValues) {
            String[] fields = StringUtil.tokenize(recType, "_");

            if (!StringUtil.isEmpty(record.getValue(recType))) {
               String metaData = fields[0];

               if (StringUtil.indexOf(StringUtil.tokenize(recurrenceTypes, ","), metaData) > -1) {
                  String[] recurrenceTypeNames = StringUtil.tokenize(recurrenceTypes, ",");
                  record.setValue("Recurrence_Type", recurrenceTypeNames[StringUtil.indexOf(recurrenceTypeNames, metaData)]);
               } else if (StringUtil.indexOf(StringUtil.tokenize(recurrenceDurations, ","), metaData) > -1) {
                  String[] recurrenceDurationNames = StringUtil.tokenize(recurrenceDurations, ",");
                  record.setValue("Recurrence_Duration", recurrenceDurationNames[StringUtil.indexOf(recurrenceDurationNames, metaData)]);
               }
               record.setValue(fields[1] + "_" + fields[2], record.getValue(recType));
            }

         }
      }

      // FindItem and FindFolder rows name their values by path: give them the column names of the xpaths asked for
      String rowPath = folderPathFor(tableName).toLowerCase();
      // An xpath "<rowPath>/a/b" maps to the returned name "a_b"; its values are copied under the
      // column name only when neither that column nor "a_b@key" is already present.
      for (String xp : fieldXPathKeys.keySet()) {
         String name = fieldXPathKeys.get(xp);
         String auto = xp.startsWith(rowPath) ? xp.substring(rowPath.length()) : xp;
         auto = StringUtil.replace(auto.startsWith("/") ? auto.substring(1) : auto, "/", "_");
         if (valuesOf(record, name).length == 0 && valuesOf(record, auto + "@key").length == 0) {
            for (String value : valuesOf(record, auto)) {
               record.setValue(name + "#", value);
            }
         }
      }

      // Counted before the commit, so lastPageReached below compares the committed count with the
      // limit.
      this.rowOffset++;

      // Remember folders with children for the following pages
      if ((directoryDepth == -1 || parentFolderOffset <= directoryDepth) && shallowTraversal && isFolderQuery) {
         childFolderCount = StringUtil.toInt(record.getValue("ChildFolderCount"), 0);
         // A folder asked for as a parent has its children read from the start: they are not read again under it
         if (StringUtil.contains(parentFolderIds, record.getValue("folderid"), true)) {
            childFolderCount = 0;
         }

         if (childFolderCount > 0) {
            folderChildrenPending += record.getValue("folderid") + "|" + childFolderCount + ";";
         }
      }

      // Calendar view stores a fixed offset of 0 and includesLast true.
      if (useCalendarView) {
         context.setProperty("rows@next", totalItemsText + "|0|true");
      } else if (!lastPageReached && !StringUtil.isEmpty(totalItemsText)) {
         context.setProperty("rows@next", totalItemsText + "|" + indexedPagingOffset + "|" + includesLastItemText
               + ((!StringUtil.isEmpty(nextParentFolderId)) ? ("|" + nextParentFolderId + ":" + parentFolderOffset) : ""));
      }

      StringUtil.copyValues(record, context.getRecordSet(), true);
      context.commitRow();
      // Once rowOffset equals a positive limit, no further offset token is written.
      lastPageReached = (rowLimit > 0) ? (rowOffset == rowLimit) : false;
   }

   // One row per attendee of the GetItem reply to an attendees table, its columns read at their xpaths.
   private void pushAttendees(String response) throws ConnectorException {
      String message = "/Envelope/Body/GetItemResponse/ResponseMessages/GetItemResponseMessage";
      Hashtable map = new Hashtable();
      for (ColumnInfo ci : tableRef.getColumns()) {
         map.put(message + ci.getProperty("other:xpath"), ci.getName());
      }
      SoapResponseReader reader = new SoapResponseReader(context);
      // The element name is the table name after its first "_", so Calendar_OptionalAttendees
      // gives OptionalAttendees.
      reader.mapPaths(map, message + "/Items/CalendarItem/" + tableName.substring(tableName.indexOf('_') + 1) + "/Attendee", false);
      reader.parse(response);
      for (RecordSet row : reader.getRecords()) {
         StringUtil.copyValues(row, context.getRecordSet(), true);
         context.commitRow();
      }
   }

   /**
    * The first case-insensitive name match wins; no match gives an empty array.
    */
   private static String[] valuesOf(RecordSet record, String name) {
      for (String n : record.getNames()) {
         if (n.equalsIgnoreCase(name)) {
            return record.getValues(n);
         }
      }
      return new String[0];
   }

   // Groups "folderid|childcount" entries into pages of at most chunkSize children, separated by '|'.
   String[] splitPages(String unitString, int chunkSize) throws OperationException {
      String tempQuery = "";
      int limit = chunkSize;
      int cutOffIndex;

      String[] entries = StringUtil.tokenize(unitString, ";");
      StringUtil.sort(entries, new EntryComparator());

      cutOffIndex = 0;
      String[] units = null;

      for (int i = 0; i < entries.length; i++) {
         String[] counter = StringUtil.tokenize(entries[i], "|");

         int count = StringUtil.toInt(counter[1], 0);

         // Taken in sorted order with chunk 5, entries A|3 and B|4 give "A;|B;": A fits, B would
         // make 7, so a new unit starts at count 4. An entry over the chunk with nothing pending
         // gets a unit of its own at once.
         if ((cutOffIndex + count) <= limit) {
            cutOffIndex += count;
            tempQuery += counter[0] + ";";
         } else {
            if (cutOffIndex == 0) {
               tempQuery += counter[0] + ((i + 1 == entries.length) ? ";" : ";|");
               cutOffIndex = 0;
            } else {
               tempQuery = tempQuery + "|";
               tempQuery += counter[0] + ";";
               cutOffIndex = count;
            }
         }
      }

      units = StringUtil.tokenize(tempQuery, "|");
      return units;
   }
}
