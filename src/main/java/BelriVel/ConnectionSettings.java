package BelriVel;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The connection properties of a database, by name.
 */
public class ConnectionSettings {
    private final Hashtable properties;

    public ConnectionSettings(Hashtable properties, Object defaults) {
        this.properties = properties;
    }

    public Properties toProperties() {
        Properties p = new Properties();
        p.putAll(properties);
        return p;
    }
}
