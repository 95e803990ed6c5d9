package BelriVel;

/** The SoapClient under the name the WS-Trust sign-in uses. */
public class HttpTransport extends SoapClient {
}
