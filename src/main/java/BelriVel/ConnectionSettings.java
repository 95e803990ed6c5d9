/*
 * Wraps a Hashtable of properties that is looked up by name and can be copied out as
 * java.util.Properties.
 */
package BelriVel;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The connection properties of a database, by name.
 */
public class ConnectionSettings {
    private Hashtable properties;

    protected ConnectionSettings() {
    }

    public ConnectionSettings(Hashtable properties, Object defaults) {
        this.properties = properties;
    }

    /**
     * Each stored value must be a String, because the cast fails otherwise.
     */
    public String getValue(String name) {
        return (String) properties.get(name);
    }

    /**
     * The caller gets a fresh Properties object, so changes to it leave the wrapped table
     * untouched.
     */
    public Properties toProperties() {
        Properties p = new Properties();
        p.putAll(properties);
        return p;
    }
}
