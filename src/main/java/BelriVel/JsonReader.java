package BelriVel;

/** The response reader under the name DeleteItemCommand uses. */
public class JsonReader extends SoapResponseReader {

    public JsonReader(ActionContext context) {
        super(context);
    }
}
