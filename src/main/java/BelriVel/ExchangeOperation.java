/*
 * Maps an Exchange operation name to the command that carries it out, and fills the shared
 * requestParams table with the values that command needs. execute stores the request, initializes
 * the inherited query state, sets the connection constraint, prepares the parameters for the
 * operation, sets the server url and clears entries. It then hands the new command, the parameters
 * and this object to request.run. Folder and item operations read values through statementRunner
 * after giving it the where clause, and look up a change key when the statement gives none. Each
 * matching column adds its own group of "#"-suffixed field keys.
 */
package BelriVel;

import java.util.Hashtable;

/**
  ExchangeOperation prepares the request parameters common to the Exchange
  operations, including the table name and the parameters of the current request,
  and runs the operation mapped to the requested operation name.
*/

public class ExchangeOperation extends ExchangeItemQuery implements CommandInterface, ParameterizedOperation {
  /**
   * Assigned in execute and read by prepareOperationParams and setParameters, so both rely on
   * execute having run first.
   */
  private ActionContext request;
  
  /**
   * Each known name yields a new command instance. Any other name, including one that differs only
   * in case, raises an error built by ExceptionFactory. A null name throws NullPointerException at
   * the first equals call.
   */
  public static CommandInterface createOperation(String operationName) throws OperationException {
    CommandInterface operation = null;
    if (operationName.equals("ewsSendItem")) {
      operation = new SendItemCommand();
    } else if (operationName.equals("ewsMoveItem")) {
        operation = new MoveItemCommand();
      }
    else if (operationName.equals("ewsCreateFolder")) {
      operation = new CreateFolderOperation();
    } 
    else if (operationName.equals("ewsUpdateFolder")) {
      operation = new UpdateFolderOperation();
    }
    else if (operationName.equals("ewsDeleteFolder")) {
      operation = new ExchangeDeleteFolder();
    }
    else if (operationName.equals("ewsGetFolder")) {
      operation = new ExchangeGetFolderCommand();
    }
    else if (operationName.equals("ewsGetUserOofSettings")) {
      operation = new OofSettingsFetcher();
    }
    else if (operationName.equals("ewsGetAttachment")) {
      operation = new GetAttachmentOperation();
    }
    else if (operationName.equals("ewsSendMail")) {
      operation = new ExchangeSendMailAction();
    }
    else if (operationName.equals("ewsCreateAttachment")) {
      operation = new CreateAttachmentOperation();
    }
    else if (operationName.equals("ewsDeleteAttachment")) {
      operation = new DeleteAttachmentCommand();
    }
    else if (operationName.equals("ewsGetRoomLists")) {
      operation = new RoomListsRequest();
    }
    else if (operationName.equals("ewsGetRooms")) {
      operation = new RoomListQuery();
    }
    else if (operationName.equals("ewsGetUserAvailability")) {
      operation = new UserAvailability();
    }
    else if (operationName.equals("ewsUpdateItem")) {
      operation = new EwsUpdateItemAction();
    }
    else if (operationName.equals("ewsDeleteItem")) {
      operation = new DeleteItemCommand();
    }
    else {
      throw ExceptionFactory.create(new ErrorInfo.Builder()
          .withMessage("The operation ["+operationName+"] has not been mapped.")
          .build());
        }

    return operation;
  }
    
  @Override
  public void execute(ActionContext requestAt) throws ConnectorException {
    // The request is stored before initialize so that the later steps can read its params and
    // record.
    request = requestAt;					 
    initialize(request, true);				  
    String operationName = request.getParam("operationname");
    connection.setConstraint(request.getParam("constraintType"),operationName); 
    prepareOperationParams(operationName);
    
    // Set after prepareOperationParams, so this value replaces any url that the preparation wrote,
    // including the update branch's copy of the server entry.
    requestParams.put("url", request.getParam("server"));
    // Clearing entries just before run means the call starts with no entries left over from a
    // previous execution.
    entries.clear();
    // An unmapped name passes through prepareOperationParams without effect and fails only here,
    // after the constraint has been set.
    request.run(createOperation(operationName), requestParams, this);
    
  }
  
  /**
   * Only the listed operation names add parameters; any other name leaves requestParams unchanged.
   */
  private void prepareOperationParams(String operationName) throws ConnectorException {

    if (operationName.equals("ewsCreateFolder")) {
      RecordSet record = request.getRecord();
      // The record gets the table and connection object before the columns are loaded from the
      // request.
      record.setValue("query:table", tableName);
      record.setValue("connectionobject", connection.getValue("connectionobject"));

      ColumnInfo[] columns = ColumnMapper.loadColumns(request, tableName);
      
      requestParams.put("url", request.getParam("server"));
      
      requestParams.put("foldername", tableName);

      // Create columns arrive as "names|values" with each side comma separated. For example,
      // "Name,Color|Inbox2,red" gives the names [Name, Color] and the values [Inbox2, red], and
      // position pairs each name with its value.
      String createColumnNamesValues = statementRunner.getCreateColumns();
      
      if(StringUtil.isEmpty(createColumnNamesValues)) {
        throw ExceptionFactory.create(new ErrorInfo.Builder()
            .withMessage("You must specify column(s) to update")
            .build());    
      }
      
      String createColumnNames = StringUtil.split(createColumnNamesValues, false, "|")[0];
      String createColumnValues = StringUtil.split(createColumnNamesValues, false, "|")[1]; 
      String[] createColumnNameArr = StringUtil.split(createColumnNames, false, ",");
      String[] createColumnValueArr = StringUtil.split(createColumnValues, false, ",");
      String xpathFieldName = null;
      // Columns are walked in schema order and matched to the listed names without regard to case.
      // A schema column missing from the list adds nothing, and a listed name with no schema
      // column is ignored.
      for(ColumnInfo column: columns) {
        int fieldFound = indexOfIgnoreCase(createColumnNameArr, column.getName());
        if(fieldFound > -1) {
          xpathFieldName = column.getProperty("other:XPath");
          // Without an other:XPath property, the path is the table's folder path plus the name as
          // it is written in the statement, not the schema's spelling.
          if(StringUtil.isEmpty(xpathFieldName))
            xpathFieldName = folderPathFor(tableName) + "/" + createColumnNameArr[fieldFound];
          requestParams.put("fieldotherxpath#", xpathFieldName);
          requestParams.put("fieldotherindex#", StringUtil.valueOrDefault(column.getProperty("other:FieldIndex"), ""));
          requestParams.put("fieldname#", createColumnNameArr[fieldFound]);
          // The value is taken at the same index as the matched name, so the two lists must line
          // up.
          requestParams.put("fieldvalue#", createColumnValueArr[fieldFound]);
        }
      }
    } else if (operationName.equals("ewsUpdateFolder")) {
      RecordSet record = request.getRecord();
      record.setValue("query:table", tableName);
      record.setValue("connectionobject", connection.getValue("connectionobject"));
      String updateColumnNamesValues = statementRunner.getUpdateColumns();
      
      if(StringUtil.isEmpty(updateColumnNamesValues)) {
        throw ExceptionFactory.create(new ErrorInfo.Builder()
            .withMessage("You must specify column(s) to update")
            .build());    
      }
      
      // The where clause is handed to statementRunner before getFolderValues is read below.
      statementRunner.setWhere(query.getStatement().getWhere());
      
      ColumnInfo[] columns = ColumnMapper.loadColumns(request, tableName);
      // Copies requestParams' own server entry rather than the request param; execute replaces url
      // afterwards in any case.
      requestParams.put("url", requestParams.get("server"));
      // The folder name is lower-cased here, while the create branch keeps the table name's case.
      requestParams.put("foldername", tableName.toLowerCase());
      String folderId = (String) statementRunner.getFolderValues().get("folderid");
      requestParams.put("folderid", folderId);
      String folderChangeKey = (String) statementRunner.getFolderValues().get("folderchangekey");
      
      // When the statement gives no change key, one is looked up by table name and folder id.
      if(StringUtil.isEmpty(folderChangeKey))
        folderChangeKey = getFolderChangeKey(tableName, folderId);
      
      requestParams.put("folderchangekey", folderChangeKey);
      String updateColumnNames = StringUtil.split(updateColumnNamesValues, false, "|")[0];
      String updateColumnValues = StringUtil.split(updateColumnNamesValues, false, "|")[1]; 
      String[] updateColumnNameArr = StringUtil.split(updateColumnNames, false, ",");
      String[] updateColumnValueArr = StringUtil.split(updateColumnValues, false, ",");
      String xpathFieldName = null;
      for(ColumnInfo column: columns) {
        int fieldFound = indexOfIgnoreCase(updateColumnNameArr, column.getName());
        if(fieldFound > -1) {
          xpathFieldName = column.getProperty("other:XPath");
          if(StringUtil.isEmpty(xpathFieldName))
            xpathFieldName = folderPathFor(tableName) + "/" + updateColumnNameArr[fieldFound];
          requestParams.put("fieldotherxpath#", xpathFieldName);
          requestParams.put("fieldotherindex#", StringUtil.valueOrDefault(column.getProperty("other:FieldIndex"), ""));
          // Unlike the create branch, the update branch also passes the column's other:FieldURI.
          requestParams.put("fieldotheruri#", column.getProperty("other:FieldURI"));
          requestParams.put("fieldname#", updateColumnNameArr[fieldFound]);
          requestParams.put("fieldvalue#", updateColumnValueArr[fieldFound]);
        }
      }
    } else if(operationName.equals("ewsDeleteFolder")) {
      // Delete needs only folder identity: name, parent name, id and change key, with the same
      // change-key fallback as update.
      statementRunner.setWhere(query.getStatement().getWhere());
      requestParams.put("url", request.getParam("server"));
      requestParams.put("foldername", tableName.toLowerCase());
      requestParams.put("parentfoldername", statementRunner.getParentFolderName());
      String folderId = (String) statementRunner.getFolderValues().get("folderid");
      requestParams.put("folderid", folderId);
      String folderChangeKey = (String) statementRunner.getFolderValues().get("folderchangekey");
      
      if(StringUtil.isEmpty(folderChangeKey))
        folderChangeKey = getFolderChangeKey(tableName, folderId);
      
      requestParams.put("folderchangekey", folderChangeKey);
    } else if (operationName.equals("ewsUpdateItem") || operationName.equals("ewsDeleteItem")) {
      // Item update and item delete share the id and change-key handling; only update adds field
      // values.
      statementRunner.setWhere(query.getStatement().getWhere());
      requestParams.put("foldername", tableName.toLowerCase());
      String itemId = (String) statementRunner.getKeyValues().get("itemid");
      // An item id is required; if it is null or empty, an error is raised before itemid is added.
      if (StringUtil.isEmpty(itemId))
        throw ExceptionFactory.create(new ErrorInfo.Builder().withMessage("ItemId must be specified.").build());
      requestParams.put("itemid", itemId);
      String itemChangeKey = (String) statementRunner.getKeyValues().get("itemchangekey");
      // When the statement gives no item change key, one is looked up by table name and item id.
      requestParams.put("itemchangekey", StringUtil.isEmpty(itemChangeKey) ? getItemChangeKey(tableName, itemId) : itemChangeKey);
      if (operationName.equals("ewsUpdateItem")) {
        statementRunner.getUpdateColumns();
        Hashtable values = statementRunner.getColumnValues();
        // Columns the update statement sets to null come back as a comma list, for example
        // "Subject,Body", and those columns are sent with an empty value.
        String[] missing = StringUtil.split(statementRunner.collectMissingFields(query.getStatement()), false, ",");
        for (ColumnInfo column : ColumnMapper.loadColumns(request, tableName)) {
          String value = (String) values.get(column.getName());
          // Only columns that received a value in the statement are sent. A blank value, or a
          // column named in the missing list, is sent as an empty string.
          if (value != null) {
            // valueOrDefault stands in the folder path plus the schema column name when
            // other:XPath is not set.
            requestParams.put("fieldotherxpath#", StringUtil.valueOrDefault(column.getProperty("other:XPath"), folderPathFor(tableName) + "/" + column.getName()));
            requestParams.put("fieldotherindex#", StringUtil.valueOrDefault(column.getProperty("other:FieldIndex"), ""));
            requestParams.put("fieldotheruri#", column.getProperty("other:FieldURI"));
            requestParams.put("fieldname#", column.getName());
            requestParams.put("fieldvalue#", StringUtil.isBlank(value) || indexOfIgnoreCase(missing, column.getName()) > -1 ? "" : value);
          }
        }
      }
    } else if (operationName.equals("ewsGetUserOofSettings")) {
      // The request's User param is passed on under the key OofUser.
      requestParams.put("OofUser", request.getParam("User"));
      requestParams.put("ImpersonationUser", request.getParam("ImpersonationUser"));
    } else if (operationName.equals("ewsGetAttachment")) {
      requestParams.put("AttachmentIds", request.getParam("AttachmentIds"));
      requestParams.put("IncludeMimeContent", request.getParam("IncludeMimeContent"));
      requestParams.put("BodyType", request.getParam("BodyType"));
    } else if (operationName.equals("ewsGetRooms")) {
      // The EmailAddress param is passed on under the key RoomListEmailAddress.
      requestParams.put("RoomListEmailAddress", request.getParam("EmailAddress"));
    }
  }
  
  /**
   * Always returns an empty string, whatever operation the request names.
   */
  @Override
  public String getOperationName() {
    return "";
  }

  @Override
  public void setParameters(RecordSet params) throws ConnectorException {
    // Each non-empty "ews:" value is copied into the request with the prefix stripped, so
    // "ews:BodyType" sets BodyType. Empty values leave the existing param as it was, and apply
    // runs once after all the copies.
    for (String key : params.getValues("ews:*")) {
      if (!StringUtil.isEmpty(params.getValue(key)))
        request.setParam(key.substring("ews:".length()), params.getValue(key));
    }
    request.apply();
  }
    
}
