package BelriVel;

/** The SoapClient under the name CreateAttachment uses. */
public class RequestClient extends HttpClient {
}
