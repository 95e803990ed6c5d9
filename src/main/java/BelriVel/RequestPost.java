package BelriVel;

/** A SOAP POST request: the SoapRequest under the name GetItem uses. */
public class RequestPost extends SoapRequest {

    public RequestPost(HttpRequest request) {
        super(request);
    }
}
