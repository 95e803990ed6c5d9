/*
 * Runs a FindFolder SOAP query. execute merges table values into the action properties and picks
 * parent folder ids from parameters or defaults. It then builds the envelope with paging,
 * restriction, sort and impersonation parts, sends it, and checks the content type and response
 * code. A second reader streams each returned folder to onRow, which records folders that have
 * children and the paging state when custom folders are shown as tables. The ids gathered by onRow
 * are written back to the properties in execute's finally block, so onRow must run during
 * execute's streaming pass.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Represents the ExchangeFolder table.
 */
public class ExchangeFolderQuery extends EwsRequestBuilder implements CommandInterface, ResultHandler
{
  /**
   * Path of the per-response message element; the error code, the message text and the root folder
   * element are all read below it.
   */
  private static String FOLDER_RESPONSE_PATH = "/Envelope/Body/FindFolderResponse/ResponseMessages/FindFolderResponseMessage";
  /**
   * Its TotalItemsInView, IncludesLastItemInRange and IndexedPagingOffset attributes carry the
   * paging state, and folder rows sit under its Folders child.
   */
  private static String ROOT_FOLDER_PATH = FOLDER_RESPONSE_PATH + "/RootFolder";

  /**
   * All the folder types which can be returned from a Find folder.
   */
  public static String[] FOLDER_TYPES = new String[]{"Folder", "ContactsFolder", "CalendarFolder", "SearchFolder", "TasksFolder"};

  /**
   * onRow appends "id|childCount;" for each folder with children, e.g. "F1|3;".
   */
  private String folderIdsWithChildren = "";
  /**
   * onRow appends "id;" for the same folders; execute's finally block stores the result as the
   * parentFolderIds property.
   */
  private String folderIds = "";

  /**
   * Properties of the current action.
   */
  protected RecordSet properties = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(ActionContext context) throws ConnectorException
  {
    // Initialize runtime state.
    params = context;
    properties = context.getProperties();
    // Merges the table's values into the action properties before any property is read.
    StringUtil.mergeValues(context.getTable(), properties, false);
    // This reader serves the error and fault parsing; a fresh streaming reader replaces it once
    // the response code check passes.
    SoapResponseReader reader = new SoapResponseReader(params);
    
    Hashtable fields = new Hashtable();

    // Use the base to configure the command.
    configure();

    // When the platform HTTP client is in use, its settings are applied to the context and the
    // request is told to use it.
    if (StringUtil.usePlatformClient())
    {
      StringUtil.applyPlatformSettings(context, (String[]) null);
      request.addOption("UsePlatformHTTPClient=true");
    }

    // -- Root Element Properties:
    String traversal = getTraversal();
    // IdOnly keeps the base folder shape minimal; requested fields are added through
    // AdditionalProperties at placeholder {3}.
    String shape = "IdOnly";

    // -- FolderIds Properties
    String parentFolderName = params.getParam("parentfoldername");
    String parentFolderId = params.getParam("parentfolderid");
    String parentFolderIds = properties.getValue("parentfolderids");

    // -- InPlaceArchive Stuff
    boolean inPlaceArchive = StringUtil.toBoolean(params.getParam("useinplacearchive"), false);
    String archiveTable = null;
    if (inPlaceArchive)
    {
      // The archive table name is looked up only with in-place archive on, and falls back to null.
      archiveTable = StringUtil.orDefault(params.getRow().getValue("ArchiveTableName"), null);
    }
    
    // Read from the connection settings, defaulting to false, and passed to each id conversion.
    boolean showAsTables = StringUtil.toBoolean(((ConnectionSettings) context.getConnection("connection")).getValue("showcustomfoldersastables"), false);


    // Parent ids come from the first non-empty source in this order: the parentfolderid parameter,
    // the parentfolderids property, the parentfoldername parameter, then a default chosen by
    // traversal. Semicolon lists are split and each item's converted XML is concatenated, so "a;b"
    // gives the ids for a followed by those for b.
    String parentIds = "";
    if (!StringUtil.isEmpty(parentFolderId))
    {
      // Convert these passed in custom table ids to folder ids
      String[] parentFolderArray = StringUtil.split(parentFolderId, true, ";");
      for (String customFolderId : parentFolderArray)
      {
        parentIds += buildFolderIds(customFolderId, false, params.getParam("platform"), inPlaceArchive, archiveTable, showAsTables);
      }
    }
    else if (!StringUtil.isEmpty(parentFolderIds))
    {
      String[] parentFoldersArray = StringUtil.split(parentFolderIds, true, ";");
      for (String parentFolder : parentFoldersArray)
      {
        parentIds += buildFolderIds(parentFolder, false, params.getParam("platform"), inPlaceArchive, archiveTable, showAsTables);
      }
    }
    else if (!StringUtil.isEmpty(parentFolderName))
    {
      // The name is lowercased before conversion; if it yields nothing, the inbox ids are used
      // instead.
      parentIds = buildFolderIds(parentFolderName.toLowerCase(), true, params.getParam("platform"), inPlaceArchive, archiveTable, showAsTables);
      // If the returned id is empty, get the folder ids for the inbox.
      if (StringUtil.isEmpty(parentIds))
        parentIds = buildFolderIds("inbox", true, params.getParam("platform"), inPlaceArchive, archiveTable, showAsTables);
    }
    else if (StringUtil.equalsIgnoreCase(traversal, "Deep"))
    {
      // Deep traversal starts from root alone, while any other traversal asks for both root and
      // publicfoldersroot.
      parentIds = buildFolderIds("root", true, params.getParam("platform"), inPlaceArchive, archiveTable, showAsTables);
    }
    else
    {
      parentIds = buildFolderIds("root, publicfoldersroot", true, params.getParam("platform"), inPlaceArchive, archiveTable, showAsTables);
    }
        
    // -- Requested server version:
    String version = getPlatform();
 
    // Optional Tags:
    String filter = params.getParam("filter");
    params.getParam("sortorder");
    String folderConfiguration = "";
    String pagingView = "";
    String restriction = "";
    String sortOrder = StringUtil.orDefault(params.getParam("sortorder"), "");
    String queryString = "";
    // Rendered into the SOAP header at placeholder {8}.
    String impersonationXml = buildImpersonation(params.getParam("ImpersonationUser"), params.getParam("ImpersonationType"));
    // A page size of -1 means no MaxEntriesReturned attribute, and a missing nextpage starts at
    // offset 0.
    int rowsPerPage = StringUtil.toInt(params.getParam("pagesize"), -1);
    int requestedRows = StringUtil.toInt(params.getParam("limit"), -1);
    int pageOffset = StringUtil.toInt(params.getParam("nextpage"), 0);

    // Build the model array:
    String additionalProperties = buildFieldUris(params);

    // Wraps the field URIs in AdditionalProperties only when there are any, so an empty list
    // leaves placeholder {3} blank.
    if (!StringUtil.isEmpty(additionalProperties))
    {
      additionalProperties = StringUtil.format("        <t:AdditionalProperties>\r\n{0}        </t:AdditionalProperties>\r\n", new String[]{additionalProperties});
    }

    if (!StringUtil.isEmpty(filter))
    {
      // The filter text is placed inside Restriction as given.
      restriction = StringUtil.format("      <m:Restriction>{0}</m:Restriction>\r\n", new String[]{filter});
    }

    // Build the paging view.
    pagingView = buildPagingView(pageOffset, rowsPerPage);

    SoapRequest soap = new SoapRequest(request);

    // The placeholders fill the header version and impersonation, the Traversal attribute, and the
    // folder shape with its extra properties. Paging, restriction and sort order follow, then
    // ParentFolderIds, all inside one FindFolder element.
    soap.setBody(StringUtil.format(
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"
            + "  xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n"
            + "  xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n"
            + "  <soap:Header>\r\n"
            + "    <t:RequestServerVersion Version=\"{0}\" />\r\n{8}"
            + "  </soap:Header>\r\n" 
            + "  <soap:Body>\r\n"
            + "    <m:FindFolder Traversal=\"{1}\" >\r\n"
            + "      <m:FolderShape>\r\n" 
            + "        <t:BaseShape>{2}</t:BaseShape>\r\n{3}"
            + "      </m:FolderShape>\r\n" 
            + "{4}" 
            + "{5}" 
            + "{6}"
            + "      <m:ParentFolderIds>\r\n" 
            + "{7}"
            + "      </m:ParentFolderIds>\r\n" 
            + "    </m:FindFolder>\r\n" 
            + "  </soap:Body>\r\n"
            + "</soap:Envelope>",

        new String[]{
            version, // {0} Version
            traversal, // {1} Traversal
            shape, // {2} FolderShape
            additionalProperties, // {3} Model
            pagingView, // {4} Paging
            restriction, // {5} Restrictions
            sortOrder, // {6} Sort Order
            parentIds, // {7} Parent Folder IDs
            impersonationXml // {8} Impersonation
        }));

    String response = "";
    
    try
    {
      // Sends the envelope and returns the whole response body as a string, which both readers
      // below parse.
      response = new SoapClient().send(soap);

      String contentType = soap.getContentType();
      
      // A response whose content type lacks "xml" is rejected before parsing, for example a
      // text/html page.
      if (!contentType.toLowerCase().contains("xml"))
        throw ErrorBuilder.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
        
      reader.load(contentType);

      // Order in which to return rows
      int rowTotalPath = -1;
      int rowIncludeLastRow = 0;
      int rowIndex = 0;
      
      // When "NoError" appears nowhere in the body, the first row's ResponseCode and MessageText
      // become an exception, and "Id is malformed." gets its own invalid-input exception. These
      // throws also pass through the catch below.
      if (response.indexOf("NoError") < 0)
      {
        // Check for an error.
        fields.put(FOLDER_RESPONSE_PATH + "/ResponseCode", "ResponseCode");
        fields.put(FOLDER_RESPONSE_PATH + "/MessageText", "MessageText");

        reader.setRoot("");
        reader.readItems(fields, FOLDER_RESPONSE_PATH, false);
        reader.readAll(response);

        ArrayList rows = reader.getRows();

        if (StringUtil.equalsIgnoreCase(((RecordSet) rows.get(0)).getValue("MessageText"), "Id is malformed." ))
          throw ExceptionFactory.createInvalid(new ErrorInfo.Builder().message("Id is malformed.").build());
        else
          throw ExceptionFactory.create(new ErrorInfo.Builder().message("ExchangeError [" + ((RecordSet) rows.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) rows.get(0)).getValue("MessageText")).build());
      }
      // The attribute is scanned only when "<t:Message>" appears after the start. Skipping the
      // name plus the two characters =" reaches the value, so IncludesLastItemInRange="true"
      // yields "true" and therefore 1.
      if (response.indexOf("<t:Message>") > 0)
      {
        int indexOfMethod = response.indexOf("IncludesLastItemInRange");

        if (indexOfMethod > 0)
        {
          indexOfMethod += "IncludesLastItemInRange".length() + 2;
          String indexLastRowStr = response.substring(indexOfMethod);
          indexLastRowStr = indexLastRowStr.substring(0, indexLastRowStr.indexOf("\""));
          rowIncludeLastRow = StringUtil.toBoolean(indexLastRowStr, false) ? 1 : 0;
        }
      }

      // Add these values into the properties recordset:
      fields.put(ROOT_FOLDER_PATH + "@" + "TotalItemsInView", "TotalItemsInView");
      // Mapping the root attributes into the field table makes each streamed row carry the paging
      // values that onRow reads.
      fields.put(ROOT_FOLDER_PATH + "@" + "IncludesLastItemInRange", "IncludesLastItemInRange");
      fields.put(ROOT_FOLDER_PATH + "@" + "IndexedPagingOffset", "IndexedPagingOffset");

      // Create new reader so we can directly stream the response:
      reader = new SoapResponseReader(params);
      // A new streaming reader handles the row pass: each of the five folder element paths becomes
      // a row, and registering this object makes onRow run once per folder.
      reader.setFlag(true);
      String folderDataPath = ROOT_FOLDER_PATH + "/Folders";
      ArrayList paths = new ArrayList();

      paths.add(folderDataPath + "/Folder");
      paths.add(folderDataPath + "/SearchFolder");
      paths.add(folderDataPath + "/ContactsFolder");
      paths.add(folderDataPath + "/TasksFolder");
      paths.add(folderDataPath + "/CalendarFolder");


      reader.readItems(fields, paths, true);
      reader.addRowHandler(this);
      reader.setRowRoot(ROOT_FOLDER_PATH);
      reader.setStreaming(true);
      reader.readAll(response);
      
      // Close the stream afterwards.
      reader.close();
    }
    catch (Exception ex)
    {
      // A SOAP fault in the body is read as faultcode and faultstring into the same message
      // format. Any other error, including those thrown earlier in the try, is passed to
      // ExceptionFactory.create.
      if (!StringUtil.isEmpty(response) && response.indexOf("<s:Fault>") > -1)
      {
        fields.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
        fields.put("/Envelope/Body/Fault/faultstring", "MessageText");

        reader.setRoot("");
        reader.readItems(fields, "/Envelope/Body/Fault", false);
        reader.readAll(response);

        ArrayList rows = reader.getRows();
        throw ExceptionFactory.create(new ErrorInfo.Builder().message("ExchangeError [" + ((RecordSet) rows.get(0)).getValue("ResponseCode") + "] " + ((RecordSet) rows.get(0)).getValue("MessageText")).build());
      }
      else
        throw ExceptionFactory.create((Throwable) ex);
    }
    finally
    {
      // Runs on success and failure alike, so parentFolderIds holds whatever onRow had collected,
      // and the SOAP request is closed.
      properties.setValue("parentFolderIds", folderIds);
      soap.close();
    }
  } // execute

  /**
   * Builds the paging view section for the SOAP query.
   *
   * @param offset The offset index.
   * @param rows The number of rows to retrieve.
   * @return A string containing the paging view section.
   * @throws EngineException
   */
  private String buildPagingView(int offset, int rows) throws EngineException
  {
    String maxEntries = "";
    // The offset is fixed into the template and MaxEntriesReturned goes into {0]. Offset 20 with
    // 10 rows gives MaxEntriesReturned="10" BasePoint="Beginning" Offset="20"; rows of 0 or less
    // omit the limit.
    String pagingTemplate = "      <m:IndexedPageFolderView {0}BasePoint=\"Beginning\" Offset=\"" + offset + "\"/>\r\n";

    if (rows > 0)
    {
      maxEntries = "MaxEntriesReturned=\"" + rows + "\" ";
    }

    return StringUtil.format(pagingTemplate, new String[]{maxEntries});
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultTableName()
  {
    return "";
  }

  /**
   * Fired when a result row is parsed from a web response.
   *
   * @param context The result parser context to process.
   */
  @Override
  public void onRow(ActionContext context) throws ConnectorException
  {
    // The folder bookkeeping runs only when the showcustomfoldersastables property is true; column
    // mapping and advancing happen for every row.
    if (StringUtil.toBoolean(properties.getValue("showcustomfoldersastables"), false))
    {
      RecordSet row = context.getRow();
      String entryName = row.getValue("xml:repeatelementname");
      String displayName = row.getValue("displayname");
      String folderId = row.getValue("folderid");

      // The folder id may arrive as an element value or as its Id attribute; the attribute is the
      // fallback.
      if (StringUtil.isEmpty(folderId))
      {
        folderId = row.getValue("folderid@id");
      }

      String indexedPagingOffset = "";
      String totalItemsInView = "";
      String includesLastItemInRange = "";

      // Paging values are taken only from rows that carry TotalItemsInView, with a missing offset
      // read as "0"; other rows leave all three empty.
      if (!StringUtil.isEmpty(row.getValue("TotalItemsInView")))
      {
        indexedPagingOffset = StringUtil.orDefault(row.getValue("IndexedPagingOffset"), "0");
        totalItemsInView = row.getValue("TotalItemsInView");
        includesLastItemInRange = row.getValue("IncludesLastItemInRange");
      }

      int childFolderCount = StringUtil.toInt(row.getValue("ChildFolderCount"), 0);

      String parentID = row.getValue("parentfolderid");
      if (StringUtil.isEmpty(parentID))
        parentID = row.getValue("parentfolderid@id");

      // Only folders with at least one child are recorded, so folder F1 with 3 children appends
      // "F1|3;" and "F1;".
      if (childFolderCount > 0)
      {

        folderIdsWithChildren += folderId + "|" + childFolderCount + ";";
        folderIds += folderId + ";";
      }
      // Stored as total|offset|lastFlag, e.g. "120|50|true", or "||" for rows without paging
      // values; each row overwrites the previous value.
      params.setParam("rows@next", totalItemsInView + "|" + indexedPagingOffset + "|" + includesLastItemInRange);
    }
    
    // Store the info about the table the first time through.
    if (fieldMap == null)
    {
      // Column info and its name mapping are captured from the first row only; later rows reuse
      // fieldMap.
      fieldMap = context.getRow().getColumnInfo();
      
      // Set the default column name.
      ColumnMapper.map(fieldMap, ColumnMapper.loadColumns(context, context.getTable().getValue("tablename")), "other:internalname");
    }
    
    // Moves the context on once this row is handled.
    context.next();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onRows(ArrayList<RecordSet> rows) throws EngineException
  {
  }
}
