package BelriVel;

import java.util.Vector;

/** A named source of multi-valued attributes, exposed to scripts through ItemAttributes. */
public interface AttributeStore {
    String getName();

    String[] getNames();

    Vector getValues(String name) throws CodedException;

    void setValue(String name, String value) throws EngineException;
}
