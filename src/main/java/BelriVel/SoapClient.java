package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Sends a SoapRequest over HTTP and returns the response body. */
public class SoapClient {

    public String send(SoapRequest request) throws ServiceException {
        HttpRequest http = request.getRequest();
        String url = http.getUrl();
        int status;
        String reason;
        String body;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(http.getTimeout() * 1000);
            conn.setReadTimeout(http.getTimeout() * 1000);
            conn.setRequestProperty("Content-Type", StringUtil.orDefault(http.getContentType(), "text/xml; charset=utf-8"));
            if (!OsUtils.isNullOrEmpty(http.getAuthorization())) {
                conn.setRequestProperty("Authorization", http.getAuthorization());
            }
            for (Map.Entry<String, String> h : http.getHeaders().entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            byte[] out = StringUtil.orDefault(request.getBody(), "").getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }
            status = conn.getResponseCode();
            reason = StringUtil.orDefault(conn.getResponseMessage(), "");
            body = read(status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream());
            request.setResponse(status, StringUtil.orDefault(conn.getContentType(), ""));
            conn.disconnect();
        } catch (IOException e) {
            throw new ServiceException("http:io", "Cannot reach the Exchange server at " + url + ": " + e, e);
        }
        if (status == 401 || status == 403) {
            throw new ServiceException("http:" + status, "Authentication failed: HTTP " + status + " " + reason + " from " + url
                    + ". Check User and Password.");
        }
        if (status == 500 && body.contains("Fault>")) {
            return body;
        }
        if (status < 200 || status >= 300) {
            throw new ServiceException("http:" + status, "HTTP " + status + " " + reason + " from " + url + ": "
                    + (body.length() > 200 ? body.substring(0, 200) : body));
        }
        return body;
    }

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
}
