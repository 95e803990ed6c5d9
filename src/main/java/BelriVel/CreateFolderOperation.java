/*
 * Builds and sends a SOAP CreateFolder request, then turns the reply into folder id results or a
 * thrown error. execute reads the parent folder from the query's columns, turns it into
 * ParentFolderId XML, and builds the new folder's field XML from the parallel fieldname,
 * fieldotherxpath, fieldotherindex and fieldvalue parameter lists. It then fills one envelope
 * template with these parts. The reply is parsed with a SoapResponseReader. A reply without
 * "NoError" has its code and text mapped and thrown, while a successful one is mapped to FolderId
 * and ChangeKey columns. The finally block records one affected row and commits on both success
 * and failure.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class CreateFolderOperation extends EwsRequestBuilder implements CommandInterface, ResultListener {
  
  public CreateFolderOperation() {
  }

  @Override
  public void afterExecute(ActionContext ac) throws OperationException {

  }

  @Override
  public String getAlias() {
    return "";
  }

  @Override
  public void execute(ActionContext context) throws ConnectorException {
    // params must hold the context before buildFieldsXml runs, because that method reads the field
    // lists from it.
    params = context;
    SoapResponseReader reader = new SoapResponseReader(params);
    reader.setRoot("ews");
    Hashtable xpathMap = new Hashtable();
    // configure() runs before the inherited request and query fields are read below.
    configure();
    boolean usePlatformHttp = StringUtil.usesPlatformHttp();
    if (usePlatformHttp) {
      StringUtil.initPlatformClient(params, (String[]) null);
      request.addOption("UsePlatformHTTPClient=true");
    }

    // Keys are lower-cased column names, so the lookups below must use "parentfoldername" and
    // "parentfolderid".
    Hashtable fields = getFolderFields();
    String folderName = params.getParam("foldername");
    String parentFolderName = (String) fields.get("parentfoldername");
    String parentFolderId = (String) fields.get("parentfolderid");
    String folderIds = "";

    boolean isArchive = StringUtil.toBoolean(params.getParam("useinplacearchive"), false);
    String tableName = null;

    if (isArchive) {
      tableName = StringUtil.orDefault(params.getSettings().getValue("ArchiveTableName"), null);
    }

    boolean showFoldersAsTables = StringUtil.toBoolean(((EngineConnection) context.get("connection")).getValue("showcustomfoldersastables"), false);
    // A parent folder id takes precedence over a name. The id is passed as given with false, the
    // name is lower-cased and passed with true. If both are empty, no request is sent and an error
    // is thrown.
    if (!StringUtil.isEmpty(parentFolderId)) {
      folderIds = buildFolderIds(parentFolderId, false, params.getParam("platform"), isArchive, tableName, showFoldersAsTables);
    } else if (!StringUtil.isEmpty(parentFolderName)) {
      folderIds =

      buildFolderIds(parentFolderName.toLowerCase(), true, params.getParam("platform"), isArchive, tableName, showFoldersAsTables);
    } else {
      throw ExceptionFactory.create(new ErrorInfo.Builder().message("ParentFolderName must be specified to create a new folder.").build());
    }

    String platform = getPlatform();
    String impersonation = buildImpersonation(params.getParam("ImpersonationUser"), params.getParam("ImpersonationType"));
    String fieldsXml;
    fieldsXml = buildFieldsXml(folderName);
    // This receives the name as given, not lower-cased, so its checks are case-sensitive. When
    // only an id was supplied, the name is null and the attribute comes out empty.
    String msgDisp = messageDispositionAttr(parentFolderName);
    SoapRequest soapRequest = new SoapRequest(request);
    // The placeholders are {0} the server version, {1} the disposition attribute on CreateFolder,
    // {2} the parent folder id XML, {3} the new folder's field XML and {4} the impersonation
    // header.
    soapRequest.setBody(StringUtil.format("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" + "               xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n" + "               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" + "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n" + "               xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n" + "  <soap:Header>\r\n" + "    <t:RequestServerVersion Version=\"{0}\" />\r\n" + "{4}" + "  </soap:Header>\r\n" + "  <soap:Body>\r\n" + "    <CreateFolder {1} >\r\n" + "      <ParentFolderId>\r\n" + "{2}" + "      </ParentFolderId>\r\n" + "      <Folders>\r\n" + "        {3}\r\n" + "      </Folders>\r\n" + "    </CreateFolder>\r\n" + "  </soap:Body>\r\n" + "</soap:Envelope>",

          new String[] { platform, msgDisp, folderIds, fieldsXml, impersonation }));

    String xml = "";
    try {

      xml = new SoapClient().send(soapRequest);

      String contentType = soapRequest.getContentType();

      // A non-XML reply is rejected before any parsing. The thrown error lands in the catch below,
      // which passes it to ExceptionFactory.handle unless the body holds a SOAP fault.
      if (!contentType.toLowerCase().contains("xml")) {
        throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
      }

      reader.load(contentType);

      // This is a plain substring test over the whole reply, not a parsed check of the response
      // code.
      if (xml.indexOf("NoError") < 0) {
        xpathMap.put("/Envelope/Body/CreateFolderResponse/ResponseMessages/CreateFolderResponseMessage/ResponseCode",
            "ResponseCode");

        xpathMap.put("/Envelope/Body/CreateFolderResponse/ResponseMessages/CreateFolderResponseMessage/MessageText", "MessageText");

        reader.setRoot("");
        reader.addMapping(xpathMap, "/Envelope/Body/CreateFolderResponse/ResponseMessages/CreateFolderResponseMessage", false);
        reader.parse(xml);

        // Only the first response message is reported in the error.
        RecordSet results = (RecordSet) reader.getResults().get(0);
        throw ExceptionFactory.create(new ErrorInfo.Builder().withFormat("ExchangeError [{0}]: {1}", results.getValue("ResponseCode"),
            results.getValue("MessageText")).build());
      } else {

        String xpath = "/Envelope/Body/CreateFolderResponse/ResponseMessages/CreateFolderResponseMessage/Folders/{0}/FolderId";

        // Filling {0} with "Folder" gives .../Folders/Folder/FolderId, whose Id and ChangeKey
        // attributes become the result columns.
        xpath = StringUtil.format(xpath, new String[] { "Folder" });

        xpathMap.put(xpath + "@Id", "FolderId");
        xpathMap.put(xpath + "@ChangeKey", "ChangeKey");

        reader.setListener(this);
        reader.addMapping(xpathMap, xpath, false);

        reader.parse(xml);
        reader.close();

      }
    } catch (Exception error) {

      // This catch also receives the error thrown for a non-NoError reply above. If the body holds
      // a fault element, it is reparsed and replaced with the fault's code and string. The same
      // xpathMap is reused, so earlier mappings stay in it.
      if (!StringUtil.isEmpty(xml) && xml.indexOf("<s:Fault>") > -1) {
        xpathMap.put("/Envelope/Body/Fault/faultcode", "ResponseCode");

        xpathMap.put("/Envelope/Body/Fault/faultstring", "MessageText");

        reader.setRoot("");
        reader.addMapping(xpathMap, "/Envelope/Body/Fault", false);
        reader.parse(xml);
        ArrayList faults = reader.getResults();

        throw ExceptionFactory.create(new ErrorInfo.Builder().message("ExchangeError [" + ((RecordSet) faults.get(0)).getValue("ResponseCode")
            + "] " + ((RecordSet) faults.get(0)).getValue("MessageText")).build());
      }

      ExceptionFactory.handle(error);
    } finally {
      // This runs even when an error was thrown, so one affected row is always recorded and the
      // request released.
      params.setValue("@affectedrows", "1");
      params.commit();
      soapRequest.release();
    }
  }

  /**
   * For each field index, the path is the item class root plus "/" plus the field name, or just
   * the root when the name carried "_Aggregate". A non-empty fieldotherxpath replaces the path
   * through trimPath. For example, root "Folder" with field "DisplayName" becomes
   * "Folder/DisplayName", then "t:Folder/t:DisplayName" after prefixing.
   */
  private String buildFieldsXml(String folderName) throws ConnectorException {
    XmlTreeBuilder xmlBuilder = new XmlTreeBuilder();
    xmlBuilder.setAutoPrefix(false);
    String rootPath = getItemClass(folderName);
    for (int i = 0; i < params.countOf("fieldname"); i++) {
      String fieldName = params.getValueAt("fieldname", i).replace("_Aggregate", "");
      String fieldXPath = params.getValueAt("fieldotherxpath", i);
      String fieldKey = params.getValueAt("fieldotherindex", i);
      // indexOf on this literal skips any name that is a substring of it. That covers the two
      // recurrence fields, and also an empty name or one such as "Type".
      if ("Recurrence_Type,Recurrence_Duration".indexOf(fieldName) >= 0) {
        continue;
      }

      String path = rootPath;
      if (params.getValueAt("fieldname", i).indexOf("_Aggregate") < 0) {
        path += "/" + fieldName;
      }

      if (!StringUtil.isEmpty(fieldXPath)) {
        path = trimPath(rootPath, fieldXPath, fieldKey);
      }

      // A trailing slash is dropped so that prefixing does not leave a dangling "t:" segment.
      if (path.substring(path.length() - 1).equals("/")) {
        path = path.substring(0, path.length() - 1);
      }
      path = prefixPath("t", rootPath, path);

      if (path.indexOf("{rec_type}") > -1) {
        path = path.replace("{rec_type}", getRecurrenceType());
      }
      if (path.indexOf("{rec_dur}") > -1) {
        path = path.replace("{rec_dur}", getRecurrenceDuration());
      }
      // The value goes at the path with the {key} marker removed. A non-empty key is written as a
      // Key attribute on the element before the marker, or on the whole path when there is no
      // marker.
      xmlBuilder.add(path.replace("{key}", ""), params.getValueAt("fieldvalue", i));
      if (!StringUtil.isEmpty(fieldKey)) {
        if (path.indexOf("{key}") > -1) {
          xmlBuilder.add(path.substring(0, path.indexOf("{key}")) + "@Key", fieldKey);
        } else {
          xmlBuilder.add(path + "@Key", fieldKey);
        }
      }
    }
    return xmlBuilder.toString();
  }

  // Adds the "t:" prefix to every segment of the path
  private String prefixPath(String prefix, String rootPath, String path) {

    // Example: "a/b" becomes "t:a/t:b", with every segment prefixed.
    return (prefix + ":" + path.replace("/", "/" + prefix + ":"));

  }

  private String messageDispositionAttr(String parentFolderName) {
    String msgDisp = " MessageDisposition=\"SaveOnly\"";
    String sendInvites = " SendMeetingInvitations=\"SendToNone\"";
    // Matching is exact and case-sensitive, so for example "Calendar" gets the SaveOnly attribute,
    // not the invitations one.
    if (parentFolderName == null || parentFolderName.equals("contacts") || parentFolderName.equals("tasks")) {
      // No disposition attribute for contacts and tasks folders; calendar
      // gets SendMeetingInvitations, all other folders MessageDisposition.
      msgDisp = "";
    } else if (parentFolderName.equals("calendar")) {
      return sendInvites;
    }
    return msgDisp;
  }

  private Hashtable<String, String> getFolderFields() {
    Hashtable<String, String> fields = new Hashtable<String, String>();

    for (ColumnSet column : query.getRoot().getColumns()) {
      // Only the first value of each column is kept. Two columns whose names differ only by case
      // collide, and the later one wins.
      fields.put(column.getName().toLowerCase(), column.getValues().first().getValue().toString());
    }

    return fields;
  }

  @Override
  public void setResults(ArrayList<RecordSet> list) throws OperationException {

  }

}
