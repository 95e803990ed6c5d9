/*
 * Turns the engine connection's settings into record-set values for an Exchange web-service
 * connection. It resolves the environment, the default server, the auth scheme, credentials,
 * impersonation, custom headers and the REST base URL. Settings are read from the "connection"
 * object in the context and written into the record set. The steps are ordered: the platform and
 * auth scheme are written before later checks read them back from the record set. Invalid
 * combinations throw ConnectorException instead of returning.
 */
package BelriVel;

public class ConnectionConfigurator 
{
    public static void configure(ActionContext context, RecordSet recordSet) throws ConnectorException 
    {
        // Every later connection.get reads this object, and ColumnMapper fills the record set from
        // it before any value below is written.
        EngineConnection connection = (EngineConnection)context.getObject("connection");
        ColumnMapper.apply(recordSet, connection);
	    String envStr = connection.get("Office365Environment");
        String azEnv = OsUtils.defaultIfEmpty(connection.get("AzureEnvironment"), "GLOBAL");
        // Resolution rule: an empty or "NONE" Office365Environment falls back to AzureEnvironment,
        // which itself defaults to "GLOBAL". "USGOVTGCC" becomes "USGOVT", and any other value
        // passes through. For example, empty plus empty gives "GLOBAL", and "usgovtgcc" gives
        // "USGOVT".
        String resolvedEnv = envStr;
        if((OsUtils.isEmpty(envStr)) || (OsUtils.equalsIgnoreCase(envStr, "NONE")))
        {
            resolvedEnv = azEnv;
        }
        else
        {
            if(OsUtils.equalsIgnoreCase(envStr, "USGOVTGCC"))
            {
                resolvedEnv = "USGOVT";
            }
        }
        String baseUrl = EnvironmentEndpoints.getBaseUrl(resolvedEnv);
        // The default server is chosen from the raw envStr, not resolvedEnv, so a fallback to
        // AzureEnvironment never changes it. USGOVTGCC, USGOVTDOD and CHINA each get their own
        // endpoint. An explicit Server setting overrides all of them below.
        String defaultServer = "https://outlook.office365.com/EWS/Exchange.asmx";
        if (OsUtils.equalsIgnoreCase(envStr, "USGOVTGCC"))
        {
            defaultServer = "https://outlook.office365.us/EWS/Exchange.asmx";
        }
        else if(OsUtils.equalsIgnoreCase(envStr, "USGOVTDOD")) 
        {
            defaultServer = "https://outlook-dod.office365.us/EWS/Exchange.asmx";
        }
        else if(OsUtils.equalsIgnoreCase(envStr, "CHINA"))
        {
            defaultServer = "https://partner.outlook.cn/EWS/Exchange.asmx";
        }
        recordSet.setValue("server", OsUtils.defaultIfEmpty(connection.get("Server"), defaultServer));
        
        // Platform must be written before the OAuth check, which reads "platform" back from the
        // record set rather than from the connection.
        if(!OsUtils.isEmpty(connection.get("Platform")))
        {
            recordSet.setValue("platform", connection.get("Platform"));
        }
        
        if(!OsUtils.isEmpty(connection.get("AuthScheme")))
        {
            // Upper-casing lets the exact comparisons against "KERBEROSDELEGATION" and "OAUTH"
            // match any input case; the stored scheme is the upper-cased form.
            String authScheme = connection.get("AuthScheme").toUpperCase();
            if (authScheme.equals("KERBEROSDELEGATION"))
            {
                authScheme = "PROPRIETARY";
            }
            if(OsUtils.equalsIgnoreCase(authScheme, "OAuth") && !OsUtils.equalsIgnoreCase(recordSet.getValue("platform"), "Exchange_Online"))
            {
                throw ErrorMessageBuilder.create(new MessageBuilder.Builder()
						.withDetail("Wrong AuthScheme",new Object[] { "OAuth is only supported for ExchangeOnline" }).build());
            }
            recordSet.setValue("authscheme", authScheme);
            if (authScheme.equals("OAUTH"))
            {
                recordSet.setValue("token", OAuthToken.get(connection));
            }
        }

        if (OsUtils.toBoolean(recordSet.getValue("IsCDataApp"), false))
        {
            recordSet.setValue("UseCDataCallback", "true");
        }
       
        PropertyMapper.applyProperties(connection, recordSet, PropertyMapper.DEFAULT_MAPPING);
                       
        // A per-call ImpersonationUser input takes precedence over the connection's setting; the
        // same precedence applies to the impersonation type below.
        if ((!OsUtils.isEmpty(context.getInput("ImpersonationUser"))))
        {
            recordSet.setValue("impersonationuser", context.getInput("ImpersonationUser"));
        }
        else if (!OsUtils.isEmpty(connection.get("ImpersonationUser")))
        {
        	recordSet.setValue("impersonationuser", connection.get("ImpersonationUser"));
        }
  
        if ((!OsUtils.isEmpty(context.getInput("ImpersonationType"))))
        {
            recordSet.setValue("impersonationtype", context.getInput("ImpersonationType"));
        }
        else if (!OsUtils.isEmpty(connection.get("Impersonationtype")))
        {
            recordSet.setValue("impersonationtype", connection.get("Impersonationtype"));
        }

        // Credentials are copied only when both are present. If either is missing, only an auth
        // scheme of Basic (checked case-insensitively) is rejected; other schemes continue without
        // user and password.
        if (!OsUtils.isEmpty(connection.get("User")) && !OsUtils.isEmpty(connection.get("Password")))
        {
            recordSet.setValue("user", connection.get("User"));
            recordSet.setValue("password", connection.get("Password"));
        } else if(OsUtils.equalsIgnoreCase(recordSet.getValue("authscheme"), "Basic")) 
        {
            throw ErrorMessageBuilder.create(new MessageBuilder.Builder()
                    .withMessage("User and Password are required to authenticate for Basic authentication schema!").build());
        }
       
        if ((!OsUtils.isEmpty(connection.get("CustomHeaders"))))
            recordSet.setValue("customheaders", connection.get("CustomHeaders"));
        
        
        if(!OsUtils.isEmpty(connection.get("Url")))
        {
            recordSet.setValue("Url", connection.get("Url"));
        }
        else
        {
            // Without an explicit Url, the base URL of the resolved environment gets "v1.0/"
            // appended, e.g. base "X/" becomes "X/v1.0/".
            recordSet.setValue("Url", baseUrl +"v1.0/");
        }
          
        if (!OsUtils.isEmpty(connection.get("UseInplaceArchive")))
        {
            recordSet.setValue("useinplacearchive", connection.get("UseInplaceArchive"));
        }

    }
}
