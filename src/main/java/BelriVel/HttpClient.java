package BelriVel;

/** The SoapClient under the name GetItem uses. */
public class HttpClient extends SoapClient {

    public String execute(SoapRequest request) throws ServiceException {
        return send(request);
    }

    public String post(SoapRequest request) throws ServiceException {
        return send(request);
    }
}
