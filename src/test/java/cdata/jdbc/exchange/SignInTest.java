/*
 * Tests the driver's sign-in paths: OAuth access tokens for EWS and for the MSGraph schema,
 * refresh through an IOAuthTokenRefresh callback, federated sign-in through WS-Trust, and use of
 * an HTTP proxy. Three servers are started once and shared by all tests: the EWS server, a sign-in
 * server from SignInStub, and a Graph server. Tokens are issued by SignInStub for USER and given
 * to the driver in the connection URL. Each query opens its own connection and counts the returned
 * rows.
 */
package cdata.jdbc.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in through the driver against the EWS stand-in and the sign-in stand-in stubs/SignInStub (reached by reflection). */
public class SignInTest {
    private static final String USER = "alice@example.com";
    private static Object ews;
    private static String ewsUrl;
    private static Object signIn;
    private static Object graph;
    private static String graphUrl;
    private static String loginUrl;

    @BeforeAll
    public static void start() throws Exception {
        ews = JdbcTests.startEws();
        ewsUrl = JdbcTests.url(ews);
        // The trust argument is "13" for the shared sign-in server;
        // federatedUserSignsInThroughWsTrust starts a second one with "2005".
        signIn = startSignIn("13");
        loginUrl = JdbcTests.url(signIn);
        graph = JdbcTests.startGraph("other-token", 100);
        graphUrl = JdbcTests.url(graph);
    }

    private static Object startSignIn(String trust) throws Exception {
        // The sign-in server accepts USER with the password "secret", which the federated tests
        // rely on.
        return Class.forName("SignInStub").getMethod("start", int.class, String.class, String.class, int.class, String.class)
                .invoke(null, 0, USER, "secret", 3600, trust);
    }

    @AfterAll
    public static void stop() throws Exception {
        JdbcTests.stop(ews);
        JdbcTests.stop(signIn);
        JdbcTests.stop(graph);
    }

    private static String token(String kind, int seconds) throws Exception {
        // The lifetime is in seconds; the tests pass -60 to get a token that is already expired
        // and refused.
        return (String) Class.forName("SignInStub").getMethod("issue", String.class, String.class, int.class).invoke(null, kind, USER, seconds);
    }

    /**
     * Each call opens a new connection and closes it and its result set, so no token or session
     * carries over between calls.
     */
    private static int count(String url, Properties info, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, info); ResultSet rs = c.createStatement().executeQuery(sql)) {
            int n = 0;
            while (rs.next())
                n++;
            return n;
        }
    }

    private static String oauth(String extra) {
        // OAuth is accepted only together with Platform=Exchange_Online, as the last check of the
        // first test shows.
        return "jdbc:exchange:Server=" + ewsUrl + ";AuthScheme=OAuth;Platform=Exchange_Online;" + extra;
    }

    /** What an application's IOAuthTokenRefresh does: the refresh grant at the sign-in service's token endpoint. */
    private static Map<String, String> refresh(Map<String, String> env) throws Exception {
        // Posts the refresh grant to the sign-in server's token endpoint and builds the map the
        // driver expects back from the callback.
        HttpURLConnection http = (HttpURLConnection) new URL(loginUrl + "common/oauth2/v2.0/token").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(env.get("OAuthRefreshToken"), "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole reply as one string; the regex
            // then takes the access_token value from the JSON.
            Matcher m = Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(s.useDelimiter("\\A").next());
            Map<String, String> tokens = new HashMap<String, String>();
            // If the reply has no access_token, the map holds null for OAuthAccessToken.
            tokens.put("OAuthAccessToken", m.find() ? m.group(1) : null);
            return tokens;
        }
    }

    @Test
    public void oauthTokenReadsInboxAndIsRefreshedWhenRefusedOrExpired() throws Exception {
        // A valid token gives the baseline row count that the refreshed connections must match.
        int all = count(oauth("OAuthAccessToken=" + token("access", 600) + ";"), new Properties(), "SELECT Subject FROM Inbox");
        assertTrue(all > 0);

        AtomicInteger refreshes = new AtomicInteger();
        Properties info = new Properties();
        // The callback counts its calls, so each step below can check that exactly one more
        // refresh happened.
        info.put("OAuthTokenRefresh", (IOAuthTokenRefresh) env -> {
            refreshes.incrementAndGet();
            return refresh(env);
        });
        String refreshToken = "OAuthRefreshToken=" + token("refresh", 600) + ";";
        // The expired access token is refused, so the driver refreshes it once and the query still
        // returns every row.
        assertEquals(all, count(oauth("OAuthAccessToken=" + token("access", -60) + ";" + refreshToken), info, "SELECT Subject FROM Inbox"));
        assertEquals(1, refreshes.get());
        // A token the server still takes is renewed before use once OAuthExpiresIn has passed since OAuthTokenTimestamp.
        assertEquals(all, count(oauth("OAuthAccessToken=" + token("access", 600) + ";OAuthExpiresIn=60;OAuthTokenTimestamp="
                + (System.currentTimeMillis() - 61000) + ";" + refreshToken), info, "SELECT Subject FROM Inbox"));
        // The timestamp is 61 seconds old against OAuthExpiresIn of 60, so the token counts as
        // expired and the counter reaches 2.
        assertEquals(2, refreshes.get());
        // The MSGraph schema takes the service address as Url rather than Server.
        String graphOAuth = "jdbc:exchange:Schema=MSGraph;Url=" + graphUrl + ";AuthScheme=OAuth;Platform=Exchange_Online;";
        int messages = count(graphOAuth + "OAuthAccessToken=" + token("access", 600) + ";", new Properties(), "SELECT Subject FROM Messages");
        assertTrue(messages > 0);
        assertEquals(messages, count(graphOAuth + "OAuthAccessToken=" + token("access", -60) + ";" + refreshToken, info, "SELECT Subject FROM Messages"));
        assertEquals(3, refreshes.get());

        // Without Platform=Exchange_Online the driver rejects OAuth before querying.
        SQLException e = assertThrows(SQLException.class, () -> count("jdbc:exchange:Server=" + ewsUrl + ";AuthScheme=OAuth;OAuthAccessToken=x;",
                new Properties(), "SELECT Subject FROM Inbox"));
        assertTrue(e.getMessage().contains("OAuth is only supported for ExchangeOnline"), e.getMessage());
    }

    @Test
    public void federatedUserSignsInThroughWsTrust() throws Exception {
        // The second sign-in server is stopped in finally, so it is shut down even when an
        // assertion fails.
        Object trust2005 = startSignIn("2005");
        try {
            // The same credentials must sign in through both sign-in servers.
            for (String login : new String[] { loginUrl, JdbcTests.url(trust2005) })
                assertTrue(count(oauth("User=" + USER + ";Password=secret;LoginUrl=" + login + ";"), new Properties(), "SELECT Subject FROM Inbox") > 0);
        } finally {
            JdbcTests.stop(trust2005);
        }
        SQLException e = assertThrows(SQLException.class, () -> count(oauth("User=" + USER + ";Password=wrong;LoginUrl=" + loginUrl + ";"),
                new Properties(), "SELECT Subject FROM Inbox"));
        // A wrong password is refused by the sign-in server, and its fault text reaches the
        // SQLException.
        assertTrue(e.getMessage().contains("ID3242: The security token could not be authenticated"), e.getMessage());
        // the sign-in services' replies are read without a document type
        assertThrows(IllegalArgumentException.class, () -> new BelriVel.XmlDocument().loadXml("<!DOCTYPE RealmInfo><RealmInfo Success=\"true\"/>"));
    }

    @Test
    public void queryGoesThroughTheProxy() throws Exception {
        // The EWS server's port is used as the proxy port, so the request reaches the EWS server
        // even though the .invalid host name cannot be resolved.
        int port = new URL(ewsUrl).getPort();
        assertTrue(count("jdbc:exchange:Server=http://outlook.example.invalid/EWS/Exchange.asmx;User=" + USER
                + ";Password=secret;proxy_server=localhost;proxy_port=" + port + ";proxy_user=p;proxy_password=q;", new Properties(), "SELECT Subject FROM Inbox") > 0);
    }
}
