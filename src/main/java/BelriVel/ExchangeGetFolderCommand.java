/*
 * Builds an Exchange Web Services GetFolder SOAP request from the action parameters, sends it, and
 * either streams the returned folders through the record listener or turns the response into an
 * exception. execute fills a template with the server version, traversal, the IdOnly shape,
 * optional extra field URIs, the escaped folder id and the impersonation header. The same
 * SoapResponseReader is then pointed at one of three places: the response message error fields,
 * the folder record paths, or the SOAP fault. processRow maps the schema columns lazily on its
 * first call and then proceeds.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Retrieves a folder through the EWS GetFolder operation.
 */
public class ExchangeGetFolderCommand extends EwsRequestBuilder implements CommandInterface, RecordListener {
   /**
    * Location of the single response message; both error fields and folder lists are resolved
    * below this path.
    */
   private static String folderResponsePath = "/Envelope/Body/GetFolderResponse/ResponseMessages/GetFolderResponseMessage";
   public ExchangeGetFolderCommand() {
   }

   @Override
   public void execute(ActionContext ec) throws ConnectorException {
      // Stored in the inherited params field so the helper builders used below read the same
      // context.
      params = ec;
      SoapResponseReader docReader = new SoapResponseReader(ec);
      docReader.setEnabled(true);
      
      // will contain an error
      Hashtable errorTable = new Hashtable();
      
      this.configure();
      
      if (StringUtil.usePlatformHttpClient()) {
        StringUtil.prepareContext(ec, (String[]) null);
        request.addOption("UsePlatformHTTPClient=true");
      }

      // get required formal parameters
      String traversal = getTraversal();
      String shape = "IdOnly";
      String folderID = params.getParameter("folderid");
      String serverVersion = getPlatform();
      
      // get optional formal parameters
      String impersonationUser = params.getParameter("ImpersonationUser");
      String impersonationType = params.getParameter("ImpersonationType");
      String impersonation = buildImpersonation(impersonationUser, impersonationType);
      // build optional field list
      String additionalProperties = buildFieldUris(ec);
      // Wrapped only when at least one field URI was built; otherwise the unchanged value goes
      // into placeholder {3} and the shape holds just BaseShape.
      if(!StringUtil.isEmpty(additionalProperties)) {
        String value = "        <t:AdditionalProperties>\r\n" +
        "{0}        </t:AdditionalProperties>\r\n";
        String[] args2 = {additionalProperties};
        additionalProperties = StringUtil.format(value, args2);
      }
      
      // build the soap document by replacing all the parameters in the template
      String template = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
          + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"
          + "  xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"\r\n"
          + "  xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">\r\n"
          + "  <soap:Header>\r\n"
          + "    <t:RequestServerVersion Version=\"{0}\" />\r\n"
          + "{5}  </soap:Header>\r\n"
          + "  <soap:Body>\r\n"
          + "    <m:GetFolder Traversal=\"{1}\" >\r\n"
          + "      <m:FolderShape>\r\n"
          + "        <t:BaseShape>{2}</t:BaseShape>\r\n"
          + "{3}      </m:FolderShape>\r\n"
          + "      <m:FolderIds>\r\n"
          + "        <t:FolderId Id=\"{4}\" />\r\n"
          + "      </m:FolderIds>\r\n"
          + "    </m:GetFolder>\r\n"
          + "  </soap:Body>\r\n"
          + "</soap:Envelope>";

      SoapRequest soapRequest = new SoapRequest(request);
      // Order matches the template placeholders {0} to {5}, with impersonation landing in the
      // header at {5}; only the folder id is escaped, as it is placed inside a quoted attribute.
      String[] args2 = { serverVersion, traversal, shape, additionalProperties, escapeXmlAttribute(folderID), impersonation };
      String document = StringUtil.format(template, args2);
      
      soapRequest.setBody(document);
      String responseDocument = ""; // filled below upon successful call
      // Any exception thrown inside this block, including the ExchangeError raised for a response
      // without NoError, lands in the catch below and is rewrapped unless the response contains a
      // SOAP fault.
      try {
        // send request
        SoapClient client = new SoapClient();
        responseDocument = client.send(soapRequest);
        
        String contentType = soapRequest.getContentType();
        // A response whose content type does not mention xml is rejected before any parsing.
        if (!contentType.toLowerCase().contains("xml"))
          throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", contentType);
        else {
          docReader.setContentType(contentType);
        }
        
        // analyze response, if success parse the folders, else parse the error
        if (responseDocument.indexOf("NoError") < 0) {
          // error map
          errorTable.put(folderResponsePath + "/ResponseCode", "ResponseCode");
          errorTable.put(folderResponsePath + "/MessageText", "MessageText");
          
          docReader.setPath("");
          // The error mapping yields records whose first entry carries ResponseCode and
          // MessageText; only that first record is reported.
          docReader.setMappings(errorTable, folderResponsePath, false);
          docReader.parse(responseDocument);
          ArrayList recordList = docReader.getRecords();
          // A malformed id is reported as invalid input rather than as a generic Exchange error.
          if (StringUtil.equalsIgnoreCase(((RecordSet)recordList.get(0)).get("MessageText"), "Id is malformed.")) {
            throw ExceptionFactory.invalidInput(new ErrorInfo.Builder().format("Id is malformed.", 
                    new Object[]{((RecordSet)recordList.get(0)).get("MessageText")}).build());
          } else {
            throw ExceptionFactory.create(new ErrorInfo.Builder().message("ExchangeError [" + 
                    ((RecordSet)recordList.get(0)).get("ResponseCode") + "] " + 
                    ((RecordSet)recordList.get(0)).get("MessageText")).build());
          }
        } else {
          String prefix = folderResponsePath + "/Folders";
          ArrayList paths = new ArrayList();
          // Each folder kind is registered as a record path so that every one of them is delivered
          // to this listener as a row.
          paths.add(prefix + "/Folder");
          paths.add(prefix + "/SearchFolder");
          paths.add(prefix + "/ContactsFolder");
          paths.add(prefix + "/TasksFolder");
          paths.add(prefix + "/CalendarFolder");
          docReader.setRecordPaths(null, paths, true);
        
          docReader.setListener(this);
          docReader.parse(responseDocument);
          docReader.finish();
        }
      } catch (Exception e) {
        // look for a SOAP fault in the response
        if (!StringUtil.isEmpty(responseDocument) && responseDocument.indexOf("<s:Fault>") > -1) {
          // error map
          errorTable.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
          errorTable.put("/Envelope/Body/Fault/faultstring", "MessageText");
            
          docReader.setPath("");
          docReader.setMappings(errorTable, "/Envelope/Body/Fault", false);
          docReader.parse(responseDocument);
          ArrayList recordList = docReader.getRecords();
          throw ExceptionFactory.create(new ErrorInfo.Builder().message("ExchangeError [" + 
                  ((RecordSet)recordList.get(0)).get("ResponseCode") + "] " + 
                  ((RecordSet)recordList.get(0)).get("MessageText")).build());
        } else {
          throw ExceptionFactory.wrap(e);
        }
      } finally {
        // The request is closed on every path, success or failure.
        soapRequest.close();
      }
   }

   @Override
   public java.lang.String getDescription() {
     return "";
    }

   /**
    * Replaces the five XML special characters with entities so the value stays a valid attribute
    * value; for example a&"b becomes a&amp;&quot;b. A null value is returned as null.
    */
   private static String escapeXmlAttribute(String value) {
      if (value == null) {
        return null;
      }
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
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
   public void processRow(ActionContext ec) throws ConnectorException {
      // The field map is built once, on the first row, from the schema and the columns loaded for
      // the tablename property, then reused for later rows.
      if (fieldMap == null) {
        fieldMap = ec.getSchema().getFieldMap();
        String selectString = ec.getProperties().get("tablename");
        ColumnMapper.map(fieldMap, ColumnMapper.loadColumns(ec, selectString), "other:internalname");
      }
      ec.proceed();
   }
   
   @Override
   public void onRecords(ArrayList<RecordSet> list) throws ServiceException {
   }
}
