package BelriVel;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/** The HTTP side of an EWS request: URL, content type, authorization, headers and options, read from the call's parameters. */
public class HttpRequest {
    /**
     * These are names addHeader stores as options rather than headers. They are matched
     * case-insensitively and kept under this spelling.
     */
    private static final String[] OPTIONS = { "TransferredRequest", "RecordToFile", "UsePlatformHTTPClient" };

    protected final RecordSet params;
    protected final Object config;
    protected String url;
    protected String contentType;
    protected String authorization;
    protected int timeout;
    protected String charset;
    protected ExchangeLogger logger;
    protected boolean maskContent;
    protected String maskedElement;
    protected final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    protected final LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();

    public HttpRequest(RecordSet params, Object config) {
        this.params = params;
        this.config = config;
        url = param("url");
        // When url is null or empty, the server parameter is used instead.
        if (OsUtils.isNullOrEmpty(url)) {
            url = param("server");
        }
        // 60 is the default handed to StringUtil.toInt for the timeout.
        timeout = StringUtil.toInt(param("timeout"), 60);
        String token = param("token");
        String user = param("user");
        String password = param("password");
        // A token wins over user and password. Basic is used only when authscheme is BASIC or
        // absent, in any case, with a non-empty user and a non-null password, which may be empty.
        if (!OsUtils.isNullOrEmpty(token)) {
            authorization = "Bearer " + token;
        } else if (OsUtils.equalsIgnoreCase(StringUtil.orDefault(param("authscheme"), "BASIC"), "BASIC")
                && !OsUtils.isNullOrEmpty(user) && password != null) {
            // For example, user "u" with password "p" gives "Basic dTpw".
            authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        String custom = param("customheaders");
        if (custom != null) {
            // Each line is one header, split on LF or CRLF. Lines with no colon or a leading colon
            // are skipped, and a later duplicate name replaces the earlier one.
            for (String line : custom.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
    }

    /**
     * An absent params and a failing lookup both return null, so callers cannot tell the two
     * apart.
     */
    private String param(String name) {
        if (params == null) {
            return null;
        }
        try {
            return params.getValue(name);
        } catch (Exception e) {
            return null;
        }
    }

    public void setUrl(String url) {
        // A null or empty url leaves the current one in place.
        if (!OsUtils.isNullOrEmpty(url)) {
            this.url = url;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getAuthorization() {
        return authorization;
    }

    public int getTimeout() {
        return timeout;
    }

    /** Adds "Name=Value": a stored option for the driver's own options, an HTTP header otherwise. */
    public void addHeader(String nameValue) {
        int eq = nameValue.indexOf('=');
        // "Name" with no "=" gives an empty value. "RecordToFile=x" is stored as an option, while
        // "X-A=1" becomes header X-A.
        String name = eq < 0 ? nameValue.trim() : nameValue.substring(0, eq).trim();
        String value = eq < 0 ? "" : nameValue.substring(eq + 1).trim();
        for (String option : OPTIONS) {
            if (option.equalsIgnoreCase(name)) {
                options.put(option, value);
                return;
            }
        }
        headers.put(name, value);
    }

    public void addOption(String nameValue) {
        addHeader(nameValue);
    }

    /** The headers sent: Content-Type, Authorization and the others. */
    public Hashtable getHeaders() {
        // The headers are copied, so additions here stay out of the stored map. Hashtable keys are
        // case-sensitive, so a custom "content-type" stays alongside the "Content-Type" put here.
        Hashtable all = new Hashtable(headers);
        if (contentType != null)
            all.put("Content-Type", contentType + (charset == null || contentType.contains("charset") ? "" : "; charset=" + charset));
        if (authorization != null)
            all.put("Authorization", authorization);
        return all;
    }

    /** The test file of recorded exchanges the request is played back from instead of the network; null for none. */
    public String getTestFile() {
        return param("__httptestfile");
    }

    /** The connection the request was made for; null when it was made outside a script's run. */
    public EngineConnection getConnection() {
        Object connection = config instanceof ActionContext ? ((ActionContext) config).getObject("connection") : null;
        return connection instanceof EngineConnection ? (EngineConnection) connection : null;
    }

    /** The settings of the run the request was made in (its proxy); null outside a run. */
    public ScriptExecutionContext.Settings getSettings() {
        return config instanceof ConnectionContext ? ((ConnectionContext) config).getCommand().settings : null;
    }

    /** The log the request goes to: the one set, else that of the connection the request was made for. */
    public ExchangeLogger getLogger() {
        if (logger != null)
            return logger;
        EngineConnection connection = getConnection();
        return connection == null ? null : connection.getLogger();
    }

    public void setLogger(ExchangeLogger logger) {
        this.logger = logger;
    }

    public void setMaskContent(boolean maskContent) {
        this.maskContent = maskContent;
    }

    public void setMaskedElement(String maskedElement) {
        this.maskedElement = maskedElement;
    }

    /** The body as it is logged: with the content of the masked element hidden when masking is on. */
    public String mask(String body) {
        if (!maskContent || maskedElement == null)
            return body;
        // Every occurrence is masked, up to the next '<'. With maskedElement "Password",
        // "<Password a='1'>secret" becomes "<Password a='1'>[masked]".
        return body.replaceAll("(<" + maskedElement + "\\b[^>]*>)[^<]*", "$1[masked]");
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return StringUtil.orDefault(charset, "UTF-8");
    }

    public int getBufferSize() {
        return 0;
    }

    public OutputStream getOutputStream() {
        return null;
    }

    public Hashtable getCookies() {
        return new Hashtable();
    }

    public List getCookieList() {
        return new ArrayList();
    }

    public boolean isNoNewlines() {
        return false;
    }

    public List getStreamOptions() {
        return null;
    }
}
