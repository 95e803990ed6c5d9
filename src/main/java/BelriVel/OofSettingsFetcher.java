/*
 * Builds a SOAP GetUserOofSettings request for the mailbox in the OofUser parameter, with an
 * optional impersonation header, sends it and checks that the reply is XML. A reply without
 * "NoError" is parsed for a fault or response code and turned into an error. A successful reply
 * has its OOF state, audience, duration and reply messages mapped to columns and emitted as
 * records. Every exception raised during the exchange passes through one catch, which replaces it
 * with a fault-derived error when the reply holds an s:Fault element. The request is closed in all
 * cases.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

// Gets the out-of-office settings of a user.
public class OofSettingsFetcher extends EwsRequestBuilder implements CommandInterface {
  @Override
  public String getDescription() {
    return "";
  }


  @Override
  public void execute(ActionContext ac) throws CodedException {
    ArrayList aItems;
    RecordSet aRs;
    String   aStr;
    Exception resultError=null;
    SoapClient srv;
    SoapResponseReader sr;
    Hashtable map = new Hashtable();

    params=ac;

    sr= new SoapResponseReader(ac);
    // Records are mapped under the ews namespace with prefixes ignored. The error paths clear this
    // namespace before their own parsing.
    sr.setNamespace("ews"); // set namespace
    sr.setIgnoreNamespaces(true); // Ignore namespaces
    
    configure();

    if (StringUtil.isPlatformHttpRequired()) {
      StringUtil.applyPlatformSettings(ac, (String[]) null);
      request.addOption("UsePlatformHTTPClient=true");
    }
    
    String oofUser = params.getParameter("OofUser");
    String soapHead = buildImpersonation(params.getParameter("ImpersonationUser"), params.getParameter("ImpersonationType"));

    soapHead = "  <soap:Header>\r\n" + soapHead + "  </soap:Header>\r\n";
    

    aStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"+
           "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \r\n"+
        "               xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \r\n"+
        "               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"+
        "               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"\r\n"+
        "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">\r\n"+
        "{1}" +
        "  <soap:Body>\r\n"+
        "    <m:GetUserOofSettingsRequest>\r\n"+
        "      <t:Mailbox>\r\n"+
        "        <t:Address>{0}</t:Address>\r\n"+
        "      </t:Mailbox>\r\n"+
        "    </m:GetUserOofSettingsRequest>\r\n"+
        "  </soap:Body>\r\n"+
        "</soap:Envelope>";
     
    // The mailbox address at {0} is XML-escaped, while the header fragment is inserted as-is at
    // {1}.
    aStr = StringUtil.format(aStr, new String[]{escapeXml(oofUser), soapHead});
        
    SoapRequest soap = new SoapRequest(request);
    soap.setBody(aStr);
    String aResponse="";
    try {
      srv = new SoapClient();
      aResponse = srv.send(soap);
      String aContentType = soap.getContentType();
      // A reply whose content type lacks "xml" (case-insensitive) is rejected before any parsing.
      if (!aContentType.toLowerCase().contains("xml")) {
        throw ErrorHelper.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid XML markup. Expected xml, but instead found [{0}].", aContentType);
      } else { 
        sr.setContentType(aContentType);
      }
      // Any reply that does not contain the text "NoError" anywhere is treated as failed.
      if (aResponse.indexOf("NoError")<0) {
        map.put("/Envelope/Body/Fault/detail/ErrorCode", "FaultCode");
        map.put("/Envelope/Body/Fault/faultstring", "FaultString");
        map.put("/Envelope/Body/GetUserOofSettingsResponse/ResponseMessage/ResponseCode", "ResponseCode");
        map.put("/Envelope/Body/GetUserOofSettingsResponse/ResponseMessage/MessageText", "MessageText");
        sr.setNamespace("");
        sr.setMapping(map, "/", false);
        sr.parse(aResponse); // Find record set(s)
        aItems=sr.getRecords();
        // The placeholder is filled from the fault code first, then from the response code. With
        // neither present, it is removed, giving "ExchangeError [] " and an empty message.
        aStr="ExchangeError [<code>]";
        String aErrMsg="";
        // Assumes the parser produced at least one record.
        aRs = (RecordSet) aItems.get(0);
        if (!StringUtil.isEmpty(aRs.getValue("FaultCode"))) {
          aStr=aStr.replace("<code>", aRs.getValue("FaultCode"));
          aErrMsg = aRs.getValue("FaultString");
        } else if (!StringUtil.isEmpty(aRs.getValue("ResponseCode"))) {
          aStr=aStr.replace("<code>", aRs.getValue("ResponseCode"));
          aErrMsg = aRs.getValue("MessageText");
        }
        
        // This throw is caught by the handler below, which either wraps it as is or replaces it
        // with a fault-derived error.
        throw ExceptionFactory.fromInfo(new ErrorInfo.Builder().message(aStr.replace("<code>", "") + " " + aErrMsg).build());

      } else {
        map.put("/Envelope/Body/GetUserOofSettingsResponse/OofSettings/OofState", "OofState");
        map.put("/Envelope/Body/GetUserOofSettingsResponse/OofSettings/ExternalAudience", "ExternalAudience");
        map.put("/Envelope/Body/GetUserOofSettingsResponse/OofSettings/Duration/StartTime", "StartTime");
        map.put("/Envelope/Body/GetUserOofSettingsResponse/OofSettings/Duration/EndTime", "EndTime");
        map.put("/Envelope/Body/GetUserOofSettingsResponse/OofSettings/InternalReply/Message", "InternalReply");
        map.put("/Envelope/Body/GetUserOofSettingsResponse/OofSettings/ExternalReply/Message", "ExternalReply");
        // Fields are mapped relative to the OofSettings element, and the resulting records are
        // emitted to the caller.
        sr.setMapping(map, "/Envelope/Body/GetUserOofSettingsResponse/OofSettings", false);
        sr.parse(aResponse); // Find record set(s)
        sr.emitRecords();
      }
      
    } catch (Exception e) {
      // The error is replaced only when the reply text holds "<s:Fault>". Otherwise the caught
      // exception, including the one thrown for a reply without NoError, is passed on wrapped.
      if (StringUtil.isEmpty(aResponse) || aResponse.indexOf("<s:Fault>")<0) {
        resultError=e;
      } else {
        map.put("/Envelope/Body/Fault/faultcode", "ResponseCode");
        map.put("/Envelope/Body/Fault/faultstring", "MessageText");
        sr.setNamespace("");
        sr.setMapping(map, "/Envelope/Body/Fault", false);
        sr.parse(aResponse); // Find record set(s)
        aItems=sr.getRecords();
        // The fault code becomes part of the error code, as "ExchangeError [faultcode]", and the
        // fault string becomes the message.
        resultError= new CodedException("ExchangeError ["  + ((RecordSet) aItems.get(0)).getValue("ResponseCode") + "]",  
                                      ((RecordSet) aItems.get(0)).getValue("MessageText"));        
      }                      
      throw ExceptionFactory.wrap(resultError);
    } finally {
      soap.close();
    }      
  }

  // Escapes a value placed into the XML request body.
  private static String escapeXml(String aValue) {
    // Null passes through. The & character is replaced first, so the entities added by the later
    // replacements are not escaped again.
    if (aValue==null) {
      return null;
    }
    return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

}
