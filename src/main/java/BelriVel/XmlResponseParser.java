package BelriVel;

/** The SoapResponseReader under the name GetItem's response handler extends. */
public class XmlResponseParser extends SoapResponseReader {

    public XmlResponseParser(ActionContext context) {
        super(context);
    }
}
