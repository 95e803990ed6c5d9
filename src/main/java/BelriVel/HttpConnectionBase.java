/*
 * Holds one HTTP exchange at a time: setters or sendRequest fill in the URL, credentials and body,
 * and transmit opens an HttpURLConnection, sends the body and feeds the response text to
 * responseParser. Subclasses then read values with selectPath and getSelectedValue. The connection
 * and parser stay in fields until disconnect or clearResponse, and reset returns every setting to
 * its starting value.
 */
package BelriVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Base of the REST clients: an HTTP request (method, URL with query parameters, body, Basic sign-in) and its JSON
 * response, whose values are selected by path. Auth schemes: 0 Basic, 3 none; the others send no credentials.
 */
public abstract class HttpConnectionBase {
    /**
     * Indexed by the method argument of doRequest and transmit, so that argument must be 0 to 3.
     */
    private static final String[] METHODS = {"POST", "GET", "PUT", "DELETE"};
    protected TextBuilder valueBuffer = new TextBuilder();
    protected Vector queryParams = new Vector();
    protected boolean keepConnection;
    protected JsonPathReader responseParser = new JsonPathReader();
    /**
     * Starts at 3, which sends no Authorization header; only 0 adds one.
     */
    private int authScheme = 3;
    private String user = "";
    private String password = "";
    private String domain = "";
    private String url = "";
    private byte[] requestBody = Bytes.EMPTY;
    private boolean encodeUrl = true;
    private int state;
    private HttpURLConnection connection;

    public HttpConnectionBase(Object delegate, Object owner) {
    }

    public void setAuthScheme(int scheme) {
        authScheme = scheme;
    }

    public void setUser(String value) {
        user = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setDomain(String value) {
        domain = value;
    }

    public void setUrl(String value) {
        url = value;
    }

    public void reset() {
        authScheme = 3;
        user = password = domain = url = "";
        clearRequest();
        clearResponse();
    }

    /** Reads (name only) or sets (name=value) a config setting. */
    public String applyConfig(String setting) {
        int eq = setting.indexOf('=');
        // A setting with no "=" becomes a property with a null value; handleConfig answers query
        // properties with "True" or "False", otherwise stores the boolean and returns "", and
        // raises ConfigException 202 for any name but EncodeURL.
        return handleConfig(eq < 0 ? new ConfigProperty(setting, null) : new ConfigProperty(setting.substring(0, eq), setting.substring(eq + 1)));
    }

    protected String handleConfig(ConfigProperty cp) throws ConfigException {
        if (!cp.hasName("EncodeURL"))
            throw new ConfigException(202, "Unknown config property name \"" + cp.getName() + "\".");
        if (cp.isQuery())
            return encodeUrl ? "True" : "False";
        encodeUrl = cp.getBoolean();
        return "";
    }

    /** 0 when the first length characters of the two are the same. */
    protected int comparePrefix(String a, String b, int length) {
        // regionMatches returns false when length runs past either string, so
        // comparePrefix("abcd", "abxy", 2) is 0 but comparePrefix("ab", "abc", 3) is 1.
        return a.regionMatches(0, b, 0, length) ? 0 : 1;
    }

    protected void addParam(String name, String value) {
        queryParams.add(new Param(name, value));
    }

    protected boolean hasParam(Vector params, String name) {
        for (int i = 0; i < params.size(); i++)
            if (((Param) params.get(i)).getName().equals(name))
                return true;
        return false;
    }

    protected void split(String text, String separator, StringList parts) {
        for (String part : StringUtil.split(text, false, separator))
            parts.add(part);
    }

    /** Sends a request: method 0 POST, 1 GET, 2 PUT, 3 DELETE. */
    protected void doRequest(String url, int method, String body) {
        byte[] b = ByteUtils.toBytes(body);
        sendRequest(url, method, b, b.length, false);
    }

    protected void sendRequest(String resource, int method, byte[] content, int length, boolean ignoreCache) {
        // Each request replaces the url field, so a value given to setUrl holds only until the
        // next sendRequest.
        url = resource;
        setRequestBody(content, 0, length);
        transmit(method, ignoreCache);
    }

    protected void setRequestBody(byte[] content, int offset, int length) {
        requestBody = ByteUtils.copyRange(content, offset, length);
    }

    protected void transmit(int method, boolean ignoreCache) {
        try {
            state = 1;
            // With EncodeURL on, only spaces are rewritten, to %20; other characters pass through
            // as given.
            connection = (HttpURLConnection) new URL(encodeUrl ? url.replace(" ", "%20") : url).openConnection();
            connection.setRequestMethod(METHODS[method]);
            connection.setUseCaches(!ignoreCache);
            if (authScheme == 0)
                connection.setRequestProperty("Authorization", "Basic "
                        + java.util.Base64.getEncoder().encodeToString(ByteUtils.toBytes(user + ":" + password)));
            // An empty body writes nothing and leaves setDoOutput at its default, as for a GET.
            if (requestBody.length > 0) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody);
                }
            }
            int status = connection.getResponseCode();
            // Status 400 and above reads the error stream, and handleError then throws
            // ConfigException 600 with that text unless a subclass overrides it.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            TextBuilder text = new TextBuilder();
            text.set(SoapClient.read(in));
            if (status >= 400)
                handleError(text);
            // An empty response is parsed as "{}", so path selection runs against an empty object
            // instead of empty text.
            responseParser.setInput(text.length() > 0 ? text.getText() : "{}");
            responseParser.parse();
        } catch (java.io.IOException e) {
            // Connection and I/O failures come out as ConfigException, the same type as HTTP
            // errors.
            throw new ConfigException(e);
        }
    }

    protected void handleError(TextBuilder responseText) {
        throw new ConfigException(600, responseText.getText());
    }

    protected void selectPath(String path) {
        responseParser.selectPath(path);
    }

    protected boolean trySelectPath(String path) {
        return responseParser.trySelectPath(path);
    }

    protected String getSelectedValue() {
        return responseParser.getSelectedValue();
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected void finishRequest() {
        state = 0;
    }

    protected void clearRequest() {
        queryParams.clear();
        requestBody = Bytes.EMPTY;
    }

    protected void clearResponse() {
        // A fresh parser drops the previous response and any selected path.
        responseParser = new JsonPathReader();
    }

    protected void disconnect() {
        if (connection != null)
            connection.disconnect();
        // Clearing the field makes a second disconnect call do nothing.
        connection = null;
    }
}
