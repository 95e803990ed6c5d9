/*
 * Sends a SoapRequest's body with an HTTP verb and returns the response body as text. When the
 * underlying HttpRequest names a test file, the exchange is replayed through RequestValidator;
 * otherwise it goes over HttpURLConnection, through a proxy built from the run's settings. Either
 * way, the status and content type are recorded on the SoapRequest and the body is kept as
 * lastResponse before the status is checked. A 401 on a bearer token triggers one refresh and
 * resend. A JSON error body, an authentication failure or any other non-2xx status becomes a
 * ServiceException, while a 500 carrying a SOAP fault is returned as the body.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/** Sends a SoapRequest over HTTP, or plays it back from a test file, and returns the response body. */
public class SoapClient {
    /**
     * This is set as soon as a response arrives, before any status check throws, so it also holds
     * error bodies; it is not updated when the connection itself fails.
     */
    private String lastResponse;

    public String send(SoapRequest request) throws ServiceException {
        // POST is the default verb.
        return send(request, "POST");
    }

    /**
     * Sends the request with the verb, or plays it back from the recorded exchanges of the request's test file when
     * it has one; logs the request line, the headers and the status at Verbosity 2, the bodies at 3.
     */
    public String send(SoapRequest request, String verb) throws ServiceException {
        // The first attempt may retry; the recursive call passes false, so a second 401 falls
        // through to the error checks.
        return send(request, verb, true);
    }

    /** The body of the last response, an error's too. */
    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Sends the request; a bearer token the server refuses with 401 is renewed through the connection once (retry),
     * and the request sent again.
     */
    private String send(SoapRequest request, String verb, boolean retry) throws ServiceException {
        HttpRequest http = request.getRequest();
        String url = http.getUrl();
        // A null body is sent as empty, and an empty body means no output stream is opened.
        String out = StringUtil.orDefault(request.getBody(), "");
        Hashtable headers = http.getHeaders();
        ExchangeLogger log = http.getLogger();
        if (log != null) {
            StringBuilder head = new StringBuilder(verb + " " + url);
            // The Authorization header value is replaced by a marker in the log.
            for (Object name : headers.keySet())
                head.append("\r\n").append(name).append(": ").append("Authorization".equals(name) ? "[masked]" : headers.get(name));
            log.log(2, "HTTP", "Request: " + head);
            log.log(3, "HTTP", "Request body:\r\n" + http.mask(out));
        }
        int status;
        String reason;
        String contentType;
        String body;
        String retryAfter = null;
        // In replay, retryAfter stays null, so replayed errors never carry a Retry-After note.
        if (!OsUtils.isNullOrEmpty(http.getTestFile())) {
            HttpResponse response = new HttpResponse();
            new RequestValidator(http).validateRequest(response, verb, out);
            status = response.getStatus();
            reason = response.getStatusMessage();
            contentType = StringUtil.orDefault(response.getHeader("Content-Type"), "");
            body = new String(response.getBody(), StandardCharsets.UTF_8);
        } else {
            try {
                FirewallSettings firewall = firewall(http.getSettings());
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy(firewall, url));
                conn.setRequestMethod(verb);
                // Redirects are not followed, so a 3xx status reaches the non-2xx error below.
                conn.setInstanceFollowRedirects(false);
                // The timeout is in seconds and applies to both connect and read; for example, 60
                // becomes 60000 ms.
                conn.setConnectTimeout(http.getTimeout() * 1000);
                conn.setReadTimeout(http.getTimeout() * 1000);
                // This default is set before the request's own headers, so a Content-Type entry in
                // headers replaces it.
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                for (Object name : headers.keySet()) {
                    conn.setRequestProperty((String) name, (String) headers.get(name));
                }
                if (firewall != null && firewall.getAuthorization().length() > 0) {
                    conn.setRequestProperty("Proxy-Authorization", "Basic " + firewall.getAuthorization());
                }
                if (out.length() > 0) {
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(out.getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = conn.getResponseCode();
                reason = StringUtil.orDefault(conn.getResponseMessage(), "");
                contentType = StringUtil.orDefault(conn.getContentType(), "");
                retryAfter = conn.getHeaderField("Retry-After");
                // Only 2xx responses are read from the input stream; others are read from the
                // error stream, which read turns into an empty string when it is null.
                body = read(status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream());
                conn.disconnect();
            } catch (IOException e) {
                // Timeouts, connection failures and bad proxy URIs from proxy all arrive here as
                // IOException.
                throw new ServiceException("http:io", "Cannot reach the Exchange server at " + url + ": " + e, e);
            }
        }
        // The status is recorded before the checks, so callers can read it even when an exception
        // follows.
        request.setResponse(status, contentType);
        lastResponse = body;
        if (log != null) {
            log.log(2, "HTTP", "Response: " + status + " " + reason + "\r\nContent-Type: " + contentType);
            log.log(3, "HTTP", "Response body:\r\n" + body);
        }
        EngineConnection connection = http.getConnection();
        // String.valueOf turns a null authorization into text, so the test fails instead of
        // throwing.
        if (status == 401 && retry && connection != null && String.valueOf(http.getAuthorization()).startsWith("Bearer ")) {
            http.setAuthorization("Bearer " + OAuthToken.refresh(connection));
            return send(request, verb, false);
        }
        // This check comes before the 401/403 message, so a JSON error body is thrown verbatim for
        // those statuses too.
        if (status >= 400 && contentType.contains("json")) {
            throw new ServiceException("http:" + status, body);
        }
        if (status == 401 || status == 403) {
            throw new ServiceException("http:" + status, "Authentication failed: HTTP " + status + " " + reason + " from " + url
                    + ". Check User and Password.");
        }
        // A SOAP fault at status 500 is returned as a normal body so the caller can read the
        // fault.
        if (status == 500 && body.contains("Fault>")) {
            return body;
        }
        if (status < 200 || status >= 300) {
            // The body is cut to 200 characters, and the Retry-After header is appended when the
            // server sent one.
            throw new ServiceException("http:" + status, "HTTP " + status + " " + reason + " from " + url + ": "
                    + (body.length() > 200 ? body.substring(0, 200) : body) + (retryAfter == null ? "" : " (Retry-After: " + retryAfter + ")"));
        }
        return body;
    }

    /**
     * Returns an empty string for a null stream and closes the stream when done. All bytes are
     * collected before decoding as UTF-8, so a multi-byte character split across two 8192-byte
     * reads decodes intact.
     */
    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = is.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The proxy of the run's settings: proxy_server, proxy_port (80), proxy_user, proxy_password, proxy_auto. */
    private static FirewallSettings firewall(ScriptExecutionContext.Settings settings) {
        // Without settings there is no firewall, and proxy then chooses a direct connection.
        if (settings == null) {
            return null;
        }
        FirewallSettings firewall = new FirewallSettings();
        // An unparsable proxy_auto counts as false, and an unparsable proxy_port becomes 0.
        firewall.setAutoDetect(StringUtil.parseBoolean(settings.proxyAuto, false));
        firewall.setHost(settings.proxyServer);
        firewall.setPort(StringUtil.toInt(settings.proxyPort, 0));
        firewall.setType(1);
        firewall.setUser(settings.proxyUser);
        firewall.setPassword(settings.proxyPassword);
        return firewall;
    }

    /** The firewall's HTTP proxy (auto-detected: the Java runtime's); none without one. */
    private static java.net.Proxy proxy(FirewallSettings firewall, String url) throws IOException {
        // With auto-detection, the first proxy the runtime's default selector offers for the URL
        // is used, and host and port are ignored.
        if (firewall != null && firewall.isAutoDetect()) {
            try {
                return java.net.ProxySelector.getDefault().select(new java.net.URI(url)).get(0);
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        }
        // An empty host means a direct connection.
        if (firewall == null || firewall.getHost().length() == 0) {
            return java.net.Proxy.NO_PROXY;
        }
        return new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(firewall.getHost(), firewall.getPort()));
    }
}
