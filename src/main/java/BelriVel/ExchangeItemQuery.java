/*
 * Base for Exchange queries: it binds the session's connection and native query, builds the
 * request parameters, and answers look-ups that need a separate server call. initialize must run
 * first; it copies session settings into requestParams, configures the connection, registers the
 * SOAP fault paths and then calls prepareQuery, which sets the operation, table and restriction
 * builder. getItemChangeKey, getItemId and getFolderChangeKey each build a fresh record set with
 * connection properties and an XPath from folderPathFor, run one Exchange operation through the
 * session, and throw when the wanted value comes back blank. applyImpersonation and lookupParam
 * pull mailbox and impersonation values out of the query into requestParams.
 */
package BelriVel;

import java.sql.Types;
import java.util.Vector;

public class ExchangeItemQuery
{
  protected Vector entries = new Vector();
  protected EngineConnection connection = null;
  protected NativeQuery query = null;
  protected ActionContext session = null;
  protected RecordSet requestParams = null;
  protected RestrictionXmlBuilder statementRunner = null;
  protected String[] impersonationFields = {"ImpersonationUser", "ImpersonationType", "ParentFolderName","SendMeetingInvitations"};  

  private static String messagePath = "/Items/Message";
  private static String contactPath = "/Items/Contact";
  private static String calendarPath = "/Items/CalendarItem";
  private static String taskPath = "/Items/Task";
  private static String folderPath = "/Folders/Folder";
  
  /**
   * Both fault paths are handed to StringUtil.setFaultPaths during initialize.
   */
  private static String[] faultStringPath = {"/Envelope/Body/Fault/faultstring"};
  private static String[] faultCodePath = {"/Envelope/Body/Fault/faultcode"};
  

  protected void initialize(ActionContext session, boolean enableAttachments)throws ConnectorException
  {
    this.session = session;
    this.connection = (EngineConnection)this.session.getAttribute("connection");
    this.query = (NativeQuery)this.session.getAttribute("query");
    // requestParams starts as a copy of the session settings; applyImpersonation adds to it later,
    // and the look-up methods read from it.
    requestParams = session.createRecordSet();
    StringUtil.copyValues(session.getSettings(), requestParams, false);
    ConnectionConfigurator.configure(session, requestParams);
  
    StringUtil.setFaultPaths(requestParams, faultStringPath,faultCodePath);
    prepareQuery();
  }

  private void prepareQuery()throws ExchangeException
  {
    // With no query, or an empty one, operation, tableName, tableRef and statementRunner stay
    // null, and lookupParam then returns null for every field.
    if ((this.query != null) && (!this.query.isEmpty()))
    {
      this.operation = this.query.getOperation();
      // Only SELECT, UPDATE, DELETE and INSERT are accepted; any other kind throws before the
      // table is resolved.
      if ((this.operation != StatementKind.SELECT) && (this.operation != StatementKind.UPDATE) && (this.operation != StatementKind.DELETE) && (this.operation != StatementKind.INSERT))
      {
        throw ExceptionFactory.create(new ErrorInfo.Builder().message("Unsupported operation " + ColumnMapper.operationName(this.operation)).build());
      }

      this.tableName = this.query.getQuery().getSourceTable();
      this.tableRef = ColumnMapper.resolveTable(this.session, this.tableName);
      // SupportEnhancedSQL is read with true as its default.
      this.statementRunner = new RestrictionXmlBuilder(this.query.getQuery(), this.tableRef, this.operation,  this.connection.getBoolean("SupportEnhancedSQL", true));
    }
  }

  public static String edmTypeName(ColumnInfo column)
  {
    String typeName = "";
    // Maps a column's SQL type to an Edm type name. DATE and TIMESTAMP both give Edm.DateTime, and
    // any unlisted type, such as SMALLINT or VARCHAR, falls back to Edm.String.
    if (column.getSqlType() == java.sql.Types.DOUBLE)
      typeName = "Edm.Double";
    else if(column.getSqlType() == java.sql.Types.DECIMAL)
      typeName = "Edm.Decimal";
    else if (column.getSqlType() == java.sql.Types.BOOLEAN)
      typeName = "Edm.Boolean";
    else if (column.getSqlType() == Types.TIME)
      typeName = "Edm.Time";
    else if ((column.getSqlType() == Types.DATE) || (column.getSqlType() == Types.TIMESTAMP))
      typeName = "Edm.DateTime";
    else if (column.getSqlType() == Types.INTEGER)
      typeName = "Edm.Int32";
    else if (column.getSqlType() == Types.BIGINT)
      typeName = "Edm.Int64";
    else
      typeName = "Edm.String";
    return typeName;
  }
  
  public static String folderPathFor(String fName)
  {
    // Matching ignores case, and unknown folders map to the message path, so Inbox gives
    // /Items/Message while calendar_modifiedoccurrences gives
    // /Items/CalendarItem/ModifiedOccurrences/Occurrence.
    String path = messagePath;

    if (fName.toLowerCase().equals("calendar"))
        path = calendarPath;
    else if (fName.toLowerCase().equals("contacts"))
        path = contactPath;
    else if (fName.toLowerCase().equals("tasks"))
        path = taskPath;
    else if (fName.toLowerCase().equals("folders"))
        path = folderPath;
    else
    {
        if (StringUtil.equalsIgnoreCase(fName, "Calendar_ModifiedOccurrences"))
            path = calendarPath + "/ModifiedOccurrences/Occurrence";
    }
    return path;
}
  
  public static int indexOfIgnoreCase(String[] names, String name)
  {
    // Returns the index of the first name that matches ignoring case, or -1; for example {A, b}
    // and B give 1.
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].toLowerCase().equals(name.toLowerCase()))
        return i;
    }
    return -1;
  }
  
  /**
   * Set by prepareQuery; lookupParam branches on operation.
   */
  protected StatementKind operation;
  protected String tableName;
  protected TableSchema tableRef;

  // This method retrieves folder specific itemChangeKey based on a specific itemid in that folder
  public String getItemChangeKey(String folderName,String itemId)throws ConnectorException
  {
    String baseItemId = "<t:IsEqualTo><t:FieldURI FieldURI=\"item:ItemId\" /><t:FieldURIOrConstant><t:Constant Value=\"" + itemId + "\" /></t:FieldURIOrConstant></t:IsEqualTo>";
    String changeKey = "";
    
    // Unlike the other look-ups, this request does not copy requestParams; it carries only the
    // values listed here, and ImpersonationType defaults to PrincipalName when blank.
    RecordSet rsRequestPost = session.createRecordSet();
    ConnectionConfigurator.configure(session, rsRequestPost);
    // The folder name is lowercased before sending; folderPathFor ignores case, so both forms give
    // the same path.
    rsRequestPost.setValue("foldername", folderName.toLowerCase());
    rsRequestPost.setValue("connectionobject", this.connection.getProperty("connectionobject"));
    rsRequestPost.setValue("fieldname", "itemchangekey");
    rsRequestPost.setValue("__httptestfile", this.requestParams.getValue("__httptestfile"));
    rsRequestPost.setValue("__genhttptestfile", this.requestParams.getValue("__genhttptestfile"));
    rsRequestPost.setValue("server", this.connection.getProperty("server"));
    rsRequestPost.setValue("platform", this.connection.getProperty("platform"));
    rsRequestPost.setValue("user", this.connection.getProperty("user"));
    rsRequestPost.setValue("password", this.connection.getProperty("password"));
    rsRequestPost.setValue("logfile", this.connection.getProperty("logfile"));
    rsRequestPost.setValue("verbosity", this.connection.getProperty("verbosity"));
    // The XPath selects the change key attribute of the folder's item element; calendar gives
    // /Items/CalendarItem/ItemId@ChangeKey.
    rsRequestPost.setValue("fieldotherxpath",ExchangeItemQuery.folderPathFor(folderName)+"/ItemId@ChangeKey");
    rsRequestPost.setValue("url", session.getSetting("server"));
    rsRequestPost.setValue("ImpersonationUser", this.requestParams.getValue("ImpersonationUser"));
    rsRequestPost.setValue("ImpersonationType", StringUtil.isBlank(this.requestParams.getValue("ImpersonationType"))?"PrincipalName" : this.requestParams.getValue("ImpersonationType"));
    rsRequestPost.setValue("itemid", itemId);
    rsRequestPost.setValue("select", "");
    
    RecordSet[] rsetResponse = this.session.execute(new ExchangeGetItemOperation(),rsRequestPost);
    
    // Only the first returned record is read.
    if(!StringUtil.isBlank(rsetResponse[0].getValue("ItemChangeKey"))){
      changeKey = rsetResponse[0].getValue("ItemChangeKey");
    }
    else
    {
      throw ExceptionFactory.create(new ErrorInfo.Builder().message("Server did not return ItemChangeKey.").build());
    }
    return changeKey;
  }

  public String getItemId(String folderName,String filterCondition)throws ConnectorException
  {
    String itemIdValue = "";
    
    RecordSet rsRequestPost = session.createRecordSet();
    // Starts from all request parameters, then overrides the folder, filter and connection values
    // below.
    StringUtil.copyValues(this.requestParams,rsRequestPost,false);
    rsRequestPost.setValue("foldername", folderName.toLowerCase());
    rsRequestPost.setValue("filter", filterCondition);
    rsRequestPost.setValue("connectionobject", this.connection.getProperty("connectionobject"));
    rsRequestPost.setValue("fieldname", "itemid");
    rsRequestPost.setValue("server", this.connection.getProperty("server"));
    rsRequestPost.setValue("platform", this.connection.getProperty("platform"));
    rsRequestPost.setValue("user", this.connection.getProperty("user"));
    rsRequestPost.setValue("password", this.connection.getProperty("password"));
    rsRequestPost.setValue("logfile", this.connection.getProperty("logfile"));
    rsRequestPost.setValue("fieldotherxpath",ExchangeItemQuery.folderPathFor(folderName)+"/ItemId@Id");
    rsRequestPost.setValue("select", "");
    
    RecordSet[] rsetResponse = this.session.execute(new ExchangeFindItemOperation(),rsRequestPost);
    
    // the response names the item id field with a path prefix, so find it by its suffix
    String fieldName = "";
    // Only the lowercase suffix itemid@id matches. If no name matches, fieldName stays empty and
    // the value read for it decides whether the error below is thrown.
    for(String key : rsetResponse[0].getNames())
    {
      if(key.endsWith("itemid@id"))
      {
        fieldName = key;
        break;
      }
    }
  
    // A blank value raises an error instead of returning an empty id.
    if(!StringUtil.isBlank(rsetResponse[0].getValue(fieldName)))
    {
      itemIdValue = rsetResponse[0].getValue(fieldName);
 
    }
    else
    {
      throw ExceptionFactory.create(new ErrorInfo.Builder().message("Server did not return ItemId.").build());
    }
    return itemIdValue;
  }  
  
  public String getFolderChangeKey(String folderName, String folderId) throws ConnectorException
  {
    String changeKey = "";
    
    RecordSet rsRequestPost = session.createRecordSet();
    StringUtil.copyValues(this.requestParams,rsRequestPost,false);
    rsRequestPost.setValue("foldername", folderName.toLowerCase());
    rsRequestPost.setValue("folderid", folderId);
    rsRequestPost.setValue("connectionobject", this.connection.getProperty("connectionobject"));
    rsRequestPost.setValue("fieldname", "folderchangekey");
    rsRequestPost.setValue("server", this.connection.getProperty("server"));
    rsRequestPost.setValue("platform", this.connection.getProperty("platform"));
    rsRequestPost.setValue("user", this.connection.getProperty("user"));
    rsRequestPost.setValue("password", this.connection.getProperty("password"));
    rsRequestPost.setValue("logfile", this.connection.getProperty("logfile"));
    rsRequestPost.setValue("fieldotherxpath", ExchangeItemQuery.folderPathFor(folderName)+"/FolderId@ChangeKey");
    // The server URL comes from requestParams here, not from the session setting that
    // getItemChangeKey uses.
    rsRequestPost.setValue("url", this.requestParams.getValue("server"));
    rsRequestPost.setValue("select", "");
    
    RecordSet[] rsetResponse = this.session.execute(new ExchangeGetFolderCommand(),rsRequestPost);
    
    // Every returned record is checked, and the last non-blank change key wins.
    for(RecordSet rset : rsetResponse)
    {
      if(!StringUtil.isBlank(rset.getValue("folderid@changekey")))
      {
        changeKey = rset.getValue("folderid@changekey");
      }
    }
  
    if(StringUtil.isBlank(changeKey))
    {
      throw ExceptionFactory.create(new ErrorInfo.Builder().message("Server did not return FolderChangeKey.").build());
    }
    return changeKey;
  }
  
  protected void applyImpersonation() throws ConnectorException
  {
     // Each of the four values overwrites requestParams only when the query supplies a non-blank
     // one; otherwise the setting already there is kept.
     String shareType = lookupParam("sharedmailboxemail");
     if (!(StringUtil.isBlank(shareType)))
        requestParams.setValue("sharedmailboxemail",shareType);
     
     String impersonationUser = lookupParam("ImpersonationUser");
     if (!(StringUtil.isBlank(impersonationUser)))
        requestParams.setValue("ImpersonationUser",impersonationUser);

     String impersonationType = lookupParam("ImpersonationType");
     if (!(StringUtil.isBlank(impersonationType)))
        requestParams.setValue("ImpersonationType",impersonationType);
  
     String parentFolderName = lookupParam("ParentFolderName");
     if (!(StringUtil.isBlank(parentFolderName)))
        requestParams.setValue("ParentFolderName", parentFolderName);
  }
  

  // Reads a parameter from the query's source or target, depending on the operation
  private String lookupParam(String fieldName)
  {
    String value = null;
    // SELECT and DELETE read from the data source and INSERT from the target table; UPDATE tries
    // the data source first and falls back to the table when the value is blank.
    if(operation == StatementKind.SELECT || operation == StatementKind.DELETE)
    {
      value = ColumnMapper.lookupValue(query.getQuery().getDataSource(), fieldName);
      return value;
    }
    
    if (this.operation == StatementKind.INSERT)
    {
      value = ColumnMapper.lookupValue(this.query.getQuery().getTableName(), fieldName);
      return value;
    }

    if (this.operation == StatementKind.UPDATE)
    {
      value = ColumnMapper.lookupValue(this.query.getQuery().getDataSource(), fieldName);

      if ((!StringUtil.isBlank(value)))
        return value;

      return ColumnMapper.lookupValue(this.query.getQuery().getTableName(), fieldName);
    }

    // Reached when operation is null or of another kind.
    return null;
  }}
