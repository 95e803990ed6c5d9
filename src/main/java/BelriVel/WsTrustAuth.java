/*
 * Gets a WS-Trust assertion in two steps. discoverFederation posts the user name to a realm lookup
 * under the configured login URL and reads the RealmInfo reply. If the user is federated, it
 * fetches the metadata from the MEX URL, picks the SOAP action of the binding tied to the STS URL,
 * and caches the STS URL, action and issuer under wstrust_ keys. requestAssertion must run
 * afterwards with a record set holding those keys: it builds a SOAP request carrying the
 * credentials and posts it to the STS. It then turns any SOAP fault into an exception, or else
 * returns the Assertion element as XML. Every HTTP call goes through sendWithRetry.
 */
package BelriVel;

import java.util.UUID;

/**
 * WS-Trust Authentication methods.
 */
public class WsTrustAuth
{

	/**
	 * Discover the federation information and cache it.
	 * 
	 * @param roStmtProps Current statement properties.
	 * @param roCacheRSet Cache location for information.
	 * @return True if federation found.
	 * @throws CoreException Failed to post request.
	 */
	public static boolean discoverFederation(
			RecordSet roStmtProps,
			RecordSet roCacheRSet,
			ConnectionProperties roConnCfg)
		throws CoreException
	{
		String sResp;
		String sUser = "";
		// The endpoint name is appended directly to the login URL, with no separator added.
		String sUrl =
				WsTrustConfig.getLoginUrl(roConnCfg) + "GetUserRealm.srf";
		boolean bFoundFed = false;
		SoapRequest oSoapReq;
		HttpRequest oHttpReq;
		XmlDocument oXmlDoc;

		sUser = roStmtProps.getValue("user");
		// The form body puts the URL-encoded user name in login and asks for an XML reply; sResp
		// is reused later to hold the response.
		sResp = "login=" + StringUtil.encodeUrl(sUser) + "&xml=1";
		oHttpReq = new HttpRequest(roStmtProps,
				roConnCfg.getLogger());
		oHttpReq.setUrl(sUrl);
		oHttpReq.setCharset("utf-8");
		oHttpReq.setContentType("application/x-www-form-urlencoded");
		oHttpReq.setLogger(roConnCfg.getLogger());
		oSoapReq = new SoapRequest(oHttpReq, false);
		oSoapReq.setBody(sResp);
		// A CoreException from sendWithRetry is not caught here, so a failed lookup ends the
		// discovery rather than returning false.
		sResp =
				sendWithRetry("POST", oSoapReq, roConnCfg);
		
		// Parse the response as XML
		oXmlDoc = new XmlDocument();
		oXmlDoc.loadXml(sResp);

		// Parse out values within document and setup for token request
		boolean bSuccess = false;
		// Looks for a Success attribute on RealmInfo. If the attribute is missing or does not
		// parse as true, bSuccess stays false, nothing is cached, and false is returned.
		oXmlDoc.setXPath("/RealmInfo");
		for (int n = 0, nLen = oXmlDoc.getAttributeCount(); n < nLen; n++)
		{
			if (StringUtil.isEqual(oXmlDoc.getAttributeName(n), "Success"))
			{
				if (StringUtil.parseBoolean(oXmlDoc.getAttributeValue(n), false))
				{
					bSuccess = true;
					break;
				}
			}
		}

		if (bSuccess)
		{
			String sFedType;

			// Extract info from response for a later token request
			oXmlDoc.setXPath("/RealmInfo/NameSpaceType");			
			sFedType = oXmlDoc.getText();
			if (StringUtil.isEqual(sFedType, "Federated"))
			{
				// Need to verify the federated name space value
				oXmlDoc.setXPath("/RealmInfo/IsFederatedNS");
				// Caching happens only when the namespace type is Federated and IsFederatedNS also
				// parses as true.
				if (StringUtil.parseBoolean(oXmlDoc.getText(), false)
						&& StringUtil.isEqual(sFedType, "Federated"))
				{
					String sStsUrl;
					String sMexUrl;
					String sMetaData;
					String sIssuer;
					String sAction;
										
					oXmlDoc.setXPath("/RealmInfo/STSAuthURL");
					sStsUrl = oXmlDoc.getText();
					oXmlDoc.setXPath("/RealmInfo/MEXURL");
					sMexUrl = oXmlDoc.getText();
					
					// Get further data (metadata) from mexUrl
					sMetaData = fetchMetadata(sMexUrl, roStmtProps, roConnCfg);
					
					// Gives an empty action when no binding matches the STS URL's port;
					// requestAssertion then rejects that action.
					sAction = findSoapAction(sStsUrl, sMetaData);
					
					oXmlDoc.setXPath("/RealmInfo/CloudInstanceIssuerUri");
					sIssuer = oXmlDoc.getText();					
					
					// Store the urls for later use (during request token)
					roCacheRSet.setValue(
							"wstrust_stsurl",
							sStsUrl);

					roCacheRSet.setValue(
							"wstrust_action",
							sAction);

					roCacheRSet.setValue(
							"wstrust_issuer",
							sIssuer);
					
					bFoundFed = true;	
				}
			}
		}
		return bFoundFed;
	}
	
	/**
	 * Get the ADFS assertion token back from the STS (using WS-trust).
	 * @param oRequiredProps The "federation" properties, this is not where the user
	 *                       credentials go! The user information (credentials, etc)
	 *                       is in the second param.
	 * @param oConfProps Username and password for ADFS.
	 * @return Assertion token
	 * @throws CoreException If an error occurs while creating the SAML
	 *     token or the request to ADFS fails.
	 */
	public static String requestAssertion(
			RecordSet oRequiredProps,
			RecordSet oConfProps,
			ConnectionProperties roConnCfg)
		throws CoreException
	{
		String sStsUrl = oRequiredProps.getValue("wstrust_stsurl");
		String sWsAction = oRequiredProps.getValue("wstrust_action");
		
		String sToken;
		// buildSoapRequest returns null for any action other than the two URIs it knows, so that
		// case fails here and the unknown action is named in the message.
		String sRequest = buildSoapRequest(oRequiredProps, oConfProps);
		if (StringUtil.isNullOrEmpty(sRequest))
		{
			throw ExceptionFactory.create(new ErrorInfo.Builder().
					formatMessage("Unknown ws-trust action '{0}'", sWsAction).build());
		}
		sToken = postSoapToken(
				sStsUrl,
				sWsAction,
				sRequest,
				oConfProps,
				roConnCfg);
		return sToken;
	}
	
	/**
	 * Post a SOAP message to the STS, to obtain the assertion token.
	 */
	private static String postSoapToken(
			String sStsUrl,
			String sWsAction,
			String sRequest,
			RecordSet oConfProps,
			ConnectionProperties roConnCfg)
		throws CoreException
	{
		String sToken = null;
		HttpRequest oHttpReq;
		SoapRequest oSoapReq;
		XmlDocument oXmlDoc;
		String sResponse;

		// The request is built from oConfProps, the credential record set, rather than from the
		// federation properties.
		oHttpReq = new HttpRequest(oConfProps,
				roConnCfg.getLogger());
		oHttpReq.setUrl(sStsUrl);
		oHttpReq.setCharset("utf-8");
		oHttpReq.setContentType("application/soap+xml");
		oHttpReq.setMaskContent(true);
		// The o:Password element of the body built by buildSoapRequest carries the password in
		// plain text, and that element is the one named here for masking.
		oHttpReq.setMaskedElement("o:Password");
		oHttpReq.setLogger(roConnCfg.getLogger());
		
		oSoapReq = new SoapRequest(oHttpReq, false);
		oSoapReq.setBody(sRequest);
		sResponse =
				sendWithRetry("POST", oSoapReq, roConnCfg);
		
		// Check for fault exception
		CoreException oFault = parseFault(sResponse);
		if (oFault != null)
		{
			throw oFault;
		}
		
		// Parse token form the response
		if ("http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue".equals(sWsAction))
		{
			oXmlDoc = new XmlDocument();
			oXmlDoc.loadXml(sResponse);
			oXmlDoc.setXPath("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
			sToken = oXmlDoc.getXml();
		}
		else if ("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue".equals(sWsAction))
		{
			oXmlDoc = new XmlDocument();
			oXmlDoc.loadXml(sResponse);
			oXmlDoc.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
			sToken = oXmlDoc.getXml();
		}
		
		return sToken;
	}
	
	/**
	 * Fetch the metadata from the MEX url.
	 */
	private static String fetchMetadata(
			String sMexUrl,
			RecordSet oRequiredProps,
			ConnectionProperties roConnCfg)
		throws CoreException
	{
		String sMetaData;
		HttpRequest oHttpReq;
		SoapRequest oSoapReq;
		
		// A plain GET with no body or content type; the reply text is returned as is for
		// findSoapAction to parse.
		oHttpReq = new HttpRequest(oRequiredProps,
				roConnCfg.getLogger());
		oHttpReq.setUrl(sMexUrl);
		oHttpReq.setCharset("utf-8");
		oHttpReq.setLogger(roConnCfg.getLogger());
		oSoapReq = new SoapRequest(oHttpReq, false);
		sMetaData = sendWithRetry("GET", oSoapReq, roConnCfg);
		return sMetaData;
	}
	
	/**
	 * Find the SOAP action of the binding whose port has the given end point as location.
	 */
	private static String findSoapAction(
			String sEndPoint,
			String sMetadata)
	{
		int n;
		int nLen;
		String sPortName = "";
		String sSoapAction= "";
		
		XmlDocument oXmlDoc;
		        
		oXmlDoc = new XmlDocument();
		oXmlDoc.loadXml(sMetadata);
		oXmlDoc.setXPath("/definitions");
				
		int nTotalBindings = 0;
		// Counts the binding children of definitions with the namespace prefix stripped, so a tag
		// such as wsdl:binding still counts.
		nLen = oXmlDoc.getChildCount();
		for (n = 0; n < nLen; n++)
		{
			if (StringUtil.isEqual(stripPrefix(oXmlDoc.getChildTag(n)), "binding"))
			{
				nTotalBindings++;
			}
		}
		oXmlDoc.setXPath("/definitions/service");
		int nServiceNodes = oXmlDoc.getChildCount();
		int nPorts = 0;
		for (n = 0; n < nServiceNodes; n++)
		{
			if (StringUtil.isEqual(stripPrefix(oXmlDoc.getChildTag(n)), "port"))
			{
				nPorts++;
			}
		}

		String sXPath;
		StringBuilder oXPath;
		// XPath positions start at 1. The first port uses the bare path, and n = 2 gives port[3].
		// The search stops at the first port whose address location equals the endpoint exactly.
		for (n = 0; n < nPorts; n++)
		{
			oXPath = new StringBuilder();
			if (n == 0)
			{
				oXPath.append("/definitions/service/port");
			}
			else
			{
				oXPath.append("/definitions/service/port[");
				oXPath.append(n+1);
				oXPath.append("]");
			}
			oXmlDoc.setXPath(oXPath.toString());
			sPortName = findValue(oXmlDoc, "name");
			oXPath.append("/address");
			oXmlDoc.setXPath(oXPath.toString());
			if (findValue(oXmlDoc, "location").equals(sEndPoint))
			{
				break;
			}
		}
		// The binding whose name equals the port name supplies the action. The loop does not stop
		// on a match, so the last matching binding wins.
		for (n = 0; n < nTotalBindings; n++)
		{
			oXPath = new StringBuilder();
			if (n == 0)
			{
				oXPath.append("/definitions/binding");
			}
			else
			{
				oXPath.append("/definitions/binding[");
				oXPath.append(n+1);
				oXPath.append("]");
			}
			oXmlDoc.setXPath(oXPath.toString());
			sXPath = findValue(oXmlDoc, "name");
			if (sPortName.equals(sXPath))
			{
				// Reads soapAction from the operation element nested in the binding's operation
				// element.
				oXmlDoc.setXPath(oXPath+"/operation/operation");
				sXPath = findValue(oXmlDoc, "soapAction");
				sSoapAction = sXPath;
			}
		}
		return sSoapAction;
	}
	
	/**
	 * Get the value of the named attribute of the current node, or an empty string.
	 */
	private static String findValue(
			XmlDocument oXmlDoc,
			String sName)
	{
		int n;
		int nLen;
		String sValue="";
		// Takes the first attribute with a matching name. It returns an empty string when none
		// matches, so callers can call equals on the result directly.
		for (n = 0, nLen = oXmlDoc.getAttributeCount(); n < nLen; n++)
		{
			if (StringUtil.isEqual(oXmlDoc.getAttributeName(n), sName))
			{
				sValue = oXmlDoc.getAttributeValue(n);
				break;
			}
		}
		return sValue;
	}
	
	private static String[] buildTimestamps()
	{
		// Created is the current time and Expires is five minutes later; both use the same pattern
		// and flag.
		DateFormatter oFormatter = DateFormatter.now();
		String sCreated;
		String sExpires;
		sCreated = oFormatter.format(
				"yyyy-MM-dd'T'HH:mm:ss.fff",
				true);
		oFormatter.addMinutes(5);
		sExpires = oFormatter.format(
				"yyyy-MM-dd'T'HH:mm:ss.fff",
				true);
		String[] aTimes = new String[] { sCreated, sExpires };
		return aTimes;
	}

	private static String buildSoapRequest(
			RecordSet oRequiredProps,
			RecordSet oConfProps)
		throws CoreException
	{
		// Known strings
		final String
			sEnvelope_SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
		final String
			sAddressing = "http://www.w3.org/2005/08/addressing";
		final String
			sWsTrust_Issue = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue";
		final String
			sWsTrust_RstIssue = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue";
		final String
			sWsTrust_RstIssue2 = "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue";
		final String
			sTrust = "http://schemas.xmlsoap.org/ws/2005/02/trust";
			
		String sRequest = null;
		String sAction;
		String sIssuer;
		String sStsUrl;
		String sUser;
		String sPassword;

		sAction = oRequiredProps.getValue("wstrust_action");
		sIssuer = oRequiredProps.getValue("wstrust_issuer");
		sStsUrl = oRequiredProps.getValue("wstrust_stsurl");

		// The user name and password are XML-escaped so that characters such as < or & cannot
		// break the envelope.
		sUser = StringUtil.escapeXml(oConfProps.getValue("user"));
		sPassword = StringUtil.escapeXml(oConfProps.getValue("password"));
		
		// For the 2005/02 action, the numbered placeholders %1$s to %4$s take the user, password,
		// issuer and STS URL. This envelope has no timestamp or message ID and asks for a SAML 1.0
		// assertion.
		if (StringUtil.isEqual(sAction, sWsTrust_RstIssue2))
		{
			String sSoap = sEnvelope_SOAP12;
			sRequest = String.format("" + 
					"<s:Envelope xmlns:s=\"" + sSoap + "\" xmlns:a=\"" + sAddressing + "\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
					"  <s:Header>" +
					"    <a:Action s:mustUnderstand=\"1\">" + sWsTrust_RstIssue2 + "</a:Action>" +
					"    <a:ReplyTo>" +
					"      <a:Address>" + sAddressing + "/anonymous</a:Address>" +
					"    </a:ReplyTo>" +
					"    <a:To s:mustUnderstand=\"1\">%4$s</a:To>" +
					"    <o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
					"      <o:UsernameToken>" +
					"        <o:Username>%1$s</o:Username>" +
					"        <o:Password>%2$s</o:Password>" +
					"      </o:UsernameToken>" +
					"    </o:Security>" +
					"  </s:Header>" +
					"  <s:Body>" +
					"    <t:RequestSecurityToken xmlns:t=\"" + sTrust + "\">" +
					"      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">" +
					"        <a:EndpointReference>" +
					"          <a:Address>%3$s</a:Address>" +
					"        </a:EndpointReference>" +
					"      </wsp:AppliesTo>" +
					"      <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>" +
					"      <t:RequestType>" + sTrust + "/Issue</t:RequestType>" +
					"      <t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>" +
					"    </t:RequestSecurityToken>" +
					"  </s:Body>" +
					"</s:Envelope>", 
					sUser,		 	// 1
					sPassword,  	// 2
					sIssuer,		// 3
					sStsUrl);		// 4
		}
		else if (StringUtil.isEqual(sAction, sWsTrust_RstIssue))
		{
			String sSoap = sEnvelope_SOAP12;
			// The 200512 envelope adds a Timestamp and a random MessageID. %8$s is filled with an
			// empty string, so nothing is inserted after RequestType.
			String[] asTimes = buildTimestamps();
			String sCreated = asTimes[0];
			String sExpires = asTimes[1];

			sRequest = String.format(
					"<s:Envelope xmlns:s=\"" + sSoap + "\""
					+ "\n    xmlns:a=\"" + sAddressing + "\""
					+ "\n    xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
					+ "\n  <s:Header>"
					+ "\n    <a:Action s:mustUnderstand=\"1\">" + sWsTrust_RstIssue + "</a:Action>"
					+ "\n    <a:MessageID>urn:uuid:%5$s</a:MessageID>"
					+ "\n    <a:ReplyTo>"
					+ "\n      <a:Address>" + sAddressing + "/anonymous</a:Address>"
					+ "\n    </a:ReplyTo>"
					+ "\n    <a:To s:mustUnderstand=\"1\">%7$s</a:To>"
					+ "\n    <o:Security s:mustUnderstand=\"1\""
					+ "\n        xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
					+ "\n      <u:Timestamp u:Id=\"_0\">"
					+ "\n        <u:Created>%1$sZ</u:Created>"
					+ "\n        <u:Expires>%2$sZ</u:Expires>"
					+ "\n      </u:Timestamp>"
					+ "\n      <o:UsernameToken u:Id=\"uuid-14bed392-2320-44ae-859d-fa4ec83df57a-1\">"
					+ "\n        <o:Username>%3$s</o:Username>"
					+ "\n        <o:Password"
					+ "\n            Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%4$s</o:Password>"
					+ "\n      </o:UsernameToken>"
					+ "\n    </o:Security>"
					+ "\n  </s:Header>"
					+ "\n  <s:Body>"
					+ "\n    <t:RequestSecurityToken xmlns:t=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
					+ "\n      <t:RequestType>" + sWsTrust_Issue + "</t:RequestType>%8$s"
					+ "\n      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
					+ "\n        <a:EndpointReference>"
					+ "\n          <a:Address>%6$s</a:Address>"
					+ "\n        </a:EndpointReference>"
					+ "\n      </wsp:AppliesTo>"
					+ "\n    </t:RequestSecurityToken>"
					+ "\n  </s:Body>"
					+ "\n</s:Envelope>",
					sCreated,    // 1
					sExpires,    // 2
					sUser,       // 3
					sPassword,   // 4
					UUID.randomUUID().toString(),     // 5
					sIssuer,     // 6
					sStsUrl,     // 7
					"");         // 8
		}
		// Stays null when the action matches neither known URI.
		return sRequest;
	}
	
	/**
	 * Strip the namespace prefix from a tag name.
	 */
	private static String stripPrefix(String psTag)
	{
		String sReturn = null;
		// Cuts at the first colon, so wsdl:port becomes port; a tag without a colon is returned
		// unchanged.
		int nIndex = psTag.indexOf((int)':');
		if (nIndex > -1)
		{
			sReturn = psTag.substring(nIndex+1);
		}
		else
		{
			sReturn = psTag;
		}
		return sReturn;
	}

	private static String sendWithRetry(
			String sType,
			SoapRequest roSoapRequest,
			ConnectionProperties poConnCfg)
		throws CoreException
	{
		Exception oExc = null;
		String sResp = null;
		// The delay and retry limit come from the connection configuration. A server-supplied
		// retry-after value later replaces the delay for all remaining attempts.
		int nSleep = WsTrustConfig.getRetryDelay(poConnCfg);
		int nMaxRetries = WsTrustConfig.getMaxRetries(poConnCfg);
		int nRetry = 0;
		while (true)
		{
			HttpTransport oTrans = new HttpTransport();
			// nRetry counts attempts, including the first. With a limit of 3, the fourth failure
			// ends the loop, so up to limit + 1 attempts are made.
			++nRetry;
			try
			{
				sResp = oTrans.send(roSoapRequest, sType);
				break;
			}
			catch (Exception e)
			{
				// Once the limit is passed, the error is kept whether or not it is retryable.
				if (nRetry > nMaxRetries)
				{
					oExc = e;
					break;
				}
				CoreException oEx = ExceptionFactory.getRetryable(e);
				if (oEx != null)
				{
					int nDelay = ExceptionFactory.getRetryAfter(oEx);
					if (nDelay > 0)
					{
						nSleep = nDelay;
					}
					if (poConnCfg.getLogger() != null)
					{
						poConnCfg.getLogger().log(1, Messages.REQUEST_RETRY, MessageFormatter.format(
								"Retrying the request attempt number [{0}] after finding error: {1}",
								Integer.valueOf(nRetry),
								StringUtil.getErrorText(oEx)));
					}
					// Sleep for requested number of milliseconds
					try
					{
						// An interrupt during the wait is only logged, and the loop goes on to the
						// next attempt.
						Thread.sleep(nSleep);
					}
					catch (InterruptedException ie)
					{
						LogUtils.logException(ie);
					}
				}
				else
				{
					// Not retryable: keep the response and fail
					sResp = oTrans.getLastResponse();
					oExc = e;
					break;
				}
			}
		}

		// A CoreException is copied and converted to a client exception; any other exception is
		// wrapped through fromThrowable.
		if (oExc != null)
		{
			if (oExc instanceof CoreException)
			{
				CoreException oEx = ExceptionFactory.copy((CoreException)oExc);
				throw ExceptionFactory.toClientException(oEx);
			}
			else
			{
				throw ExceptionFactory.fromThrowable(oExc);
			}
		}
		return sResp;
	}
	
	/**
	 * If the response from the sever is a SOAP fault,
	 * then return an exception with details from the SOAP
	 * message, otherwise null.
	 */
	private static CoreException parseFault(String psResp)
	{
		String sFaultX = "/Envelope/Body/Fault";
		CoreException oFault = null;
		boolean bFault = false;
		XmlDocument oXmlDoc;

		oXmlDoc = new XmlDocument();
		oXmlDoc.setConfig("ResolveXPathOnSet=true");
		oXmlDoc.loadXml(psResp);
		// A reply counts as a fault only when a Fault element sits under Envelope/Body.
		bFault = oXmlDoc.hasXPath(sFaultX);
		if (bFault)
		{
			String sError;
			String sBody;

			// Found fault
			sError = null;
			// The message source is chosen in order: Reason/Text, then Code/Subcode/Value, then
			// the literal CoreException.
			if (oXmlDoc.hasXPath(sFaultX + "/Reason/Text"))
			{
				oXmlDoc.setXPath(sFaultX + "/Reason/Text");
				sError = oXmlDoc.getText();
			}
			if (StringUtil.isNullOrEmpty(sError))
			{
				if (oXmlDoc.hasXPath(sFaultX + "/Code/Subcode/Value"))
				{
					oXmlDoc.setXPath(sFaultX + "/Code/Subcode/Value");
					sError = oXmlDoc.getText();
				}
			}
			if (StringUtil.isNullOrEmpty(sError))
			{
				// Set a catch-all error message
				sError = "CoreException";
			}
			// Get more details from the detail element (if present)
			sBody = null;
			if (oXmlDoc.hasXPath(sFaultX + "/Detail/error/internalerror/text"))
			{
				oXmlDoc.setXPath(sFaultX + "/Detail/error/internalerror/text");
				sBody = oXmlDoc.getText();
			}
			// The message is [reason] alone, or [reason] detail when the internal error text is
			// present. For example, reason X with detail Y gives "[X] Y".
			if (StringUtil.isNullOrEmpty(sBody))
			{
				oFault = ExceptionFactory.create(new ErrorInfo.Builder().formatMessage("[{0}]", new Object[] {sError}).build());
			}
			else
			{
				oFault = ExceptionFactory.create(new ErrorInfo.Builder().formatMessage("[{0}] {1}", sError, sBody).build());
			}
		}
		return oFault;
	}	
}
