/*
 * Static helpers that check an array for an instance of a class, create a class instance by
 * reflection, and append an item to an output vector.
 */
package BelriVel;

import java.util.Vector;

/** Helpers of MultiOperationHandler: making handlers and copying items. */
public class HandlerUtils {

    public static boolean containsInstanceOf(Object[] objects, Class c) {
        for (Object o : objects) {
            if (c.isInstance(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure of the no-argument construction is rethrown as an OperationException with code
     * rsb:handler that names the class.
     */
    public static Object newInstance(Class c) throws OperationException {
        try {
            return c.newInstance();
        } catch (Exception e) {
            throw new OperationException("rsb:handler", "The handler [" + c.getName() + "] could not be created: " + e, e);
        }
    }

    /**
     * Adds the same object, not a copy.
     */
    public static void copyItem(RecordSet item, Vector output) throws OperationException {
        output.add(item);
    }
}
