package BelriVel;

import java.util.Vector;

/** Helpers of MultiOperationHandler: making handlers and copying items. */
public class HandlerUtils {

    public static boolean containsInstanceOf(Object[] objects, Class c) {
        throw new UnsupportedOperationException("HandlerUtils.containsInstanceOf: group E (MultiOperationHandler).");
    }

    public static Object newInstance(Class c) throws OperationException {
        throw new UnsupportedOperationException("HandlerUtils.newInstance: group E (MultiOperationHandler).");
    }

    public static void copyItem(RecordSet item, Vector output) throws OperationException {
        throw new UnsupportedOperationException("HandlerUtils.copyItem: group E (MultiOperationHandler).");
    }
}
