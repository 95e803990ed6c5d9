/*
 * Supplies a connection's OAuth access token and renews it when it is missing or expired. get
 * works out the expiry from OAuthExpiresIn and OAuthTokenTimestamp, and calls refresh when needed.
 * refresh asks the connection's IOAuthTokenRefresh setting or, given a User and Password, runs the
 * federated sign-in of signIn and signInFederated. Every name and value a renewal returns is
 * written back as a connection property, so the next get reads the new token and timestamp from
 * there. The public methods lock on the class, so only one renewal runs at a time across
 * connections.
 */
package BelriVel;

import cdata.jdbc.exchange.IOAuthTokenRefresh;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The OAuth access token of a connection (OAuthAccessToken). It is renewed when it has expired (OAuthExpiresIn seconds
 * after OAuthTokenTimestamp) or the server refuses it: through the application's IOAuthTokenRefresh, given as the
 * connection property OAuthTokenRefresh, else by signing the User in again through WS-Trust.
 */
public class OAuthToken {

    /**
     * Expiry is counted in milliseconds: OAuthExpiresIn 3600 and a timestamp T make the token
     * stale from T + 3,600,000. With no expiry or no timestamp (both read as 0), a present token
     * is not renewed here; only an empty one is.
     */
    public static synchronized String get(EngineConnection connection) throws ServiceException {
        String token = connection.getProperty("OAuthAccessToken");
        long life = StringUtil.toInt(connection.getProperty("OAuthExpiresIn"), 0) * 1000L;
        // A timestamp that is not a whole number makes Long.parseLong throw NumberFormatException.
        long since = Long.parseLong(StringUtil.orDefault(connection.getProperty("OAuthTokenTimestamp"), "0"));
        if (OsUtils.isNullOrEmpty(token) || (life > 0 && since > 0 && System.currentTimeMillis() >= since + life))
            token = refresh(connection);
        return token;
    }

    /** The token of AuthScheme=OAuth, or the OAuthAccessToken given without it (Graph); null for neither. */
    public static String find(EngineConnection connection) throws ServiceException {
        boolean oauth = "OAuth".equalsIgnoreCase(connection.getProperty("AuthScheme"));
        return oauth || !OsUtils.isNullOrEmpty(connection.getProperty("OAuthAccessToken")) ? get(connection) : null;
    }

    /** A new token: the values the refresh or the sign-in gives become the connection's properties. */
    public static synchronized String refresh(EngineConnection connection) throws ServiceException {
        Object refresher = connection.settings.get("oauthtokenrefresh");
        Map<String, String> tokens;
        // Only an object implementing IOAuthTokenRefresh counts as a refresher; any other value
        // under that setting falls through to the sign-in or to the error.
        if (refresher instanceof IOAuthTokenRefresh) {
            // The refresher sees only the settings whose values are strings, keyed
            // case-insensitively, so of two names that differ only in case the later value wins.
            Map<String, String> env = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Enumeration names = connection.settings.keys(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                if (connection.settings.get(name) instanceof String)
                    env.put(name, (String) connection.settings.get(name));
            }
            try {
                tokens = ((IOAuthTokenRefresh) refresher).refreshToken(env);
            } catch (Exception e) {
                throw new ServiceException("oauth", "The OAuth token could not be refreshed: " + StringUtil.describe(e), e);
            }
        } else if (!OsUtils.isNullOrEmpty(connection.getProperty("User")) && connection.getProperty("Password") != null) {
            tokens = signIn(connection);
        } else {
            throw new ServiceException("oauth", "AuthScheme=OAuth needs a valid OAuthAccessToken, an IOAuthTokenRefresh as OAuthTokenRefresh,"
                    + " or the User and Password of a federated user.");
        }
        // The timestamp is written before the returned values, so a refresher that returns its own
        // OAuthTokenTimestamp overrides it.
        connection.setProperty("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis()));
        // A null map leaves any earlier OAuthAccessToken in place, so that token is returned again
        // with a fresh timestamp; if there is none, the error below is raised.
        if (tokens != null)
            for (Map.Entry<String, String> e : tokens.entrySet())
                connection.setProperty(e.getKey(), e.getValue());
        String token = connection.getProperty("OAuthAccessToken");
        if (OsUtils.isNullOrEmpty(token))
            throw new ServiceException("oauth", "The OAuth token refresh gave no OAuthAccessToken.");
        return token;
    }

    /**
     * Signs the federated User in: the WS-Trust assertion of the user's identity provider is exchanged for a token
     * (SAML bearer grant) at the sign-in service.
     */
    private static Map<String, String> signIn(EngineConnection connection) throws ServiceException {
        try {
            // Each failure leaves as a ServiceException: a ServiceException as it is, a
            // CoreException with its code and message kept, and a runtime error under the code
            // oauth.
            return signInFederated(connection);
        } catch (ServiceException e) {
            throw e;
        } catch (CoreException e) {
            throw new ServiceException(e.getCode(), e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new ServiceException("oauth", StringUtil.describe(e), e);
        }
    }

    private static Map<String, String> signInFederated(EngineConnection connection) throws CoreException {
        RecordSet props = new RsbItem(new DataMap(), true);
        props.setValue("user", connection.getProperty("User"));
        props.setValue("password", connection.getProperty("Password"));
        props.setValue("authscheme", "OAUTH");
        // Timeout defaults to 60 when the connection gives none.
        props.setValue("timeout", StringUtil.orDefault(connection.getProperty("Timeout"), "60"));
        RecordSet federation = new RsbItem(new DataMap(), true);
        // A false answer from discoverFederation ends the sign-in before any assertion is
        // requested.
        if (!WsTrustAuth.discoverFederation(props, federation, connection))
            throw new ServiceException("oauth", "The user " + connection.getProperty("User")
                    + " is not a federated user: give OAuthAccessToken or an IOAuthTokenRefresh.");
        String assertion = WsTrustAuth.requestAssertion(federation, props, connection);
        // The MSGraph schema takes its resource from Url, every other schema from Server, and each
        // has its own default host.
        boolean graph = "MSGraph".equalsIgnoreCase(connection.getProperty("Schema"));
        URI resource = URI.create(StringUtil.orDefault(connection.getProperty(graph ? "Url" : "Server"),
                graph ? "https://graph.microsoft.com/" : "https://outlook.office365.com/"));
        HttpRequest http = new HttpRequest(props, connection.getLogger());
        // getLoginUrl is joined directly to common/oauth2/v2.0/token, so it has to end with a
        // slash.
        http.setUrl(WsTrustConfig.getLoginUrl(connection) + "common/oauth2/v2.0/token");
        http.setContentType("application/x-www-form-urlencoded");
        http.setLogger(connection.getLogger());
        SoapRequest request = new SoapRequest(http, false);
        // The scope keeps only the resource's scheme and authority, so a Server with a path drops
        // the path before /.default offline_access. The assertion is sent Base64-encoded from its
        // UTF-8 bytes, and a missing OAuthClientId gives an empty client_id.
        request.setBody("grant_type=" + StringUtil.encodeUrl("urn:ietf:params:oauth:grant-type:saml1_1-bearer")
                + "&assertion=" + StringUtil.encodeUrl(Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8)))
                + "&scope=" + StringUtil.encodeUrl(resource.getScheme() + "://" + resource.getAuthority() + "/.default offline_access")
                + "&client_id=" + StringUtil.encodeUrl(StringUtil.orDefault(connection.getProperty("OAuthClientId"), "")));
        JsonDocument json = new JsonDocument();
        json.load(new HttpTransport().send(request, "POST"));
        Map<String, String> tokens = new HashMap<String, String>();
        // Only these three top-level keys of the answer are kept, each under its connection
        // property name. Quote marks are stripped from each value's text.
        String[][] names = { { "access_token", "OAuthAccessToken" }, { "refresh_token", "OAuthRefreshToken" }, { "expires_in", "OAuthExpiresIn" } };
        for (int i = 0; i < json.getChildCount(); i++)
            for (String[] name : names)
                if (name[0].equals(json.getKey(i)))
                    tokens.put(name[1], json.getValue(i).replace("\"", ""));
        return tokens;
    }
}
