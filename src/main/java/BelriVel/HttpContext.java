package BelriVel;

import java.util.Hashtable;

/** An HTTP request served by the engine. */
public class HttpContext {
    private final HttpRequestInfo request;

    public HttpContext(HttpRequestInfo request) {
        this.request = request;
    }

    public HttpRequestInfo getRequest() {
        return request;
    }

    /** The method and headers of the request; header names are in any case. */
    public static class HttpRequestInfo {
        private final String method;
        private final Hashtable<String, String> headers = new Hashtable<String, String>();

        public HttpRequestInfo(String method, Hashtable<String, String> headers) {
            this.method = method;
            for (String name : headers.keySet()) {
                this.headers.put(name.toLowerCase(), headers.get(name));
            }
        }

        public String getMethod() {
            return method;
        }

        public String getHeader(String name) {
            return headers.get(name.toLowerCase());
        }
    }
}
