package BelriVel;

/**
 * The directives of one recorded exchange of a test file: the line ranges of its parts (absolute, 1-based; -1 when
 * absent), what of the request to check, and what to play back.
 */
public class TestDirectives {
    public String[] lines;
    public int requestHeadersStart = -1, requestHeadersEnd = -1, requestLinesStart = -1, requestLinesEnd = -1;
    public int responseHeadersStart = -1, responseHeadersEnd = -1, responseLinesStart = -1, responseLinesEnd = -1;
    public String url, statusCode, statusMessage, streamFile;
    public String validateType = "";
    public boolean caseSensitive = true;
    public boolean ignoreOrder, validateRequestHeaders, encodeRequest, encodeResponse, fireDisconnect, fireTimeout,
            normalizeNewlines, resetConnection, interrupted, incompleteResponse;
    public String[] skipHeaders = new String[0], disallowedHeaders = new String[0], skipUrlParameters = new String[0],
            skipRequestElements = new String[0];
    private String httpMethod;

    public void setHttpMethod(String method) {
        httpMethod = method;
    }

    public String getMethod() {
        return httpMethod;
    }

    public boolean hasRequestHeaders() {
        return requestHeadersStart != -1 || validateRequestHeaders || disallowedHeaders.length > 0;
    }

    public boolean hasRequestLines() {
        return requestLinesStart != -1;
    }

    public boolean hasResponseHeaders() {
        return responseHeadersStart != -1;
    }

    public boolean hasResponseLines() {
        return responseLinesStart != -1;
    }
}
