package BelriVel;

/** The EWS operations by name: those of this build, and the registry of the scripts' operation names. */
public class EwsOperations {

    /** A new instance of BelriVel.&lt;simpleName&gt;; an error when this build does not have that operation. */
    public static CommandInterface create(String simpleName) throws OperationException {
        Class c;
        try {
            c = Class.forName("BelriVel." + simpleName);
        } catch (ClassNotFoundException e) {
            throw new OperationException("ews:op", "The operation [" + simpleName + "] is not available in this build.");
        }
        try {
            return (CommandInterface) c.newInstance();
        } catch (Exception e) {
            throw new OperationException("ews:op", "The operation [" + simpleName + "] could not be created: " + e, e);
        }
    }

    public static void registerDefaults() {
        throw new UnsupportedOperationException("EwsOperations.registerDefaults: group E (spec section 0.5).");
    }
}
