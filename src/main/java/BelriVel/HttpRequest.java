package BelriVel;

/** The HTTP side of an EWS request: URL, content type, authorization, headers and options, read from the call's parameters. */
public class HttpRequest {
    protected final RecordSet params;
    protected final Object config;
    protected String url;
    protected String contentType;
    protected String authorization;

    public HttpRequest(RecordSet params, Object config) {
        this.params = params;
        this.config = config;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void addHeader(String nameValue) {
        throw new UnsupportedOperationException("HttpRequest.addHeader: group H (spec section 2).");
    }

    public void addOption(String nameValue) {
        addHeader(nameValue);
    }
}
