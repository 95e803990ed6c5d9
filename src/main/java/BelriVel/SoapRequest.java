package BelriVel;

/** A SOAP request over an HttpRequest: its body, and after sending the response's status and content type. */
public class SoapRequest {
    protected final HttpRequest request;
    protected String body;
    protected String contentType;
    protected int status;

    public SoapRequest(HttpRequest request) {
        this.request = request;
    }

    /** A request whose body is sent as it is given. */
    public SoapRequest(HttpRequest request, boolean envelope) {
        this(request);
    }

    public HttpRequest getRequest() {
        return request;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    /** Records the status and content type of the response. */
    public void setResponse(int status, String contentType) {
        // SoapClient calls this after every exchange, before it checks the status, so an error
        // reply's status and content type are kept; after a 401 retry they are those of the second
        // reply.
        this.status = status;
        this.contentType = contentType;
    }

    public int getStatus() {
        return status;
    }

    public void close() {
    }

    public void setRequestText(String body) {
        setBody(body);
    }

    public void release() {
        close();
    }
}
