package BelriVel;

/** Sends a SoapRequest over HTTP and returns the response body. */
public class SoapClient {

    public String send(SoapRequest request) throws ServiceException {
        throw new UnsupportedOperationException("SoapClient.send: group H (spec section 2).");
    }
}
