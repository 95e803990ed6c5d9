/*
 * Keeps a connection's OAuth settings in a table keyed by lower-cased name and refreshes the
 * access token over HTTP. handleProperty serves both reads (query properties) and writes, and the
 * internal lookups go through it. refresh posts a refresh-token grant to the token URL given to
 * setEndpoints, parses the JSON reply with JsonPathReader, and stores access_token and expires_in
 * back through handleProperty, so the expiry time is recomputed the same way as for a setting.
 */
package BelriVel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

/** OAuth 2 tokens of a connection: its OAuth* settings, and the refresh-token grant at the token endpoint. */
public class OAuthManager {
    /**
     * Keys are lower-cased names, so "OAuthAccessToken" and "oauthaccesstoken" refer to the same
     * entry.
     */
    private Hashtable settings = new Hashtable();
    private String tokenUrl = "";
    private int grantType;
    /**
     * Epoch milliseconds; while it is 0, isExpired depends only on whether an access token is
     * present.
     */
    private long expiresAt;

    public OAuthManager(Object listener, Object properties, Object owner) {
    }

    public void setEndpoints(String authUrl, String tokenUrl, String scope) {
        this.tokenUrl = tokenUrl;
        settings.put("oauthscope", scope);
    }

    public OAuthManager getOptions() {
        return this;
    }

    public void setGrantType(int grantType) {
        this.grantType = grantType;
    }

    public boolean supports(ConfigProperty cp) {
        return cp.getName().toLowerCase().startsWith("oauth");
    }

    public String handleProperty(ConfigProperty cp) {
        String name = cp.getName().toLowerCase();
        if (cp.isQuery())
            return settings.containsKey(name) ? (String) settings.get(name) : "";
        settings.put(name, cp.getValue());
        if (name.equals("oauthexpiresin"))
            expiresAt = System.currentTimeMillis() + 1000L * Integer.parseInt(cp.getValue());
        return "";
    }

    private String get(String name) {
        return handleProperty(new ConfigProperty(name, null));
    }

    public boolean isActive() {
        return get("OAuthAccessToken").length() > 0 || get("OAuthRefreshToken").length() > 0;
    }

    public boolean isExpired() {
        // A missing access token counts as expired even when no expiry time is known.
        return get("OAuthAccessToken").length() == 0 || expiresAt != 0 && System.currentTimeMillis() >= expiresAt;
    }

    /** Gets a new access token with the refresh token. */
    public void refresh(boolean force) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(tokenUrl).openConnection();
            c.setDoOutput(true);
            String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(get("OAuthRefreshToken"), "UTF-8")
                    + "&client_id=" + URLEncoder.encode(get("OAuthClientId"), "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(get("OAuthClientSecret"), "UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            JsonPathReader json = new JsonPathReader();
            // Statuses of 400 or more read the error stream, so that body is still parsed; if it
            // lacks access_token, a 401 ConfigException follows.
            json.setInput(SoapClient.read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()));
            json.parse();
            if (!json.trySelectPath("/json/access_token"))
                throw new ConfigException(401, "The token endpoint gave no access token.");
            handleProperty(new ConfigProperty("OAuthAccessToken", json.getSelectedValue()));
            // When the reply has no expires_in, the earlier expiry time is kept.
            if (json.trySelectPath("/json/expires_in"))
                handleProperty(new ConfigProperty("OAuthExpiresIn", json.getSelectedValue()));
        } catch (java.io.IOException e) {
            throw new ConfigException(e);
        }
    }

    public String getAuthorization() {
        return "Bearer " + get("OAuthAccessToken");
    }
}
