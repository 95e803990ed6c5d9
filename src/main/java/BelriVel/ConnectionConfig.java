package BelriVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A named set of connection properties, by lowercase name, and the properties an engine connection resolved
 * from them.
 */
public class ConnectionConfig implements ConnectionProperties {
    private final String name;
    private final String description;
    private final Hashtable properties = new Hashtable();
    private Hashtable resolvedProperties;
    /**
     * The HTTP method a remote feed is requested with.
     */
    public String method;
    /**
     * The log of the connection.
     */
    public ExchangeLogger logger;

    public ConnectionConfig(String name, String description, Properties props) {
        this.name = name;
        this.description = description;
        for (Enumeration<?> keys = props.propertyNames(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            // Keys are lowercased so getProperty finds them in any case. A later key that differs
            // only in case replaces an earlier one. getProperty covers defaults; get covers a
            // non-string value stored directly.
            properties.put(key.toLowerCase(), props.getProperty(key) != null ? props.getProperty(key) : props.get(key));
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The name is lowercased to match the stored keys; a null name throws.
     */
    public String getProperty(String name) {
        return (String) properties.get(name.toLowerCase());
    }

    public ExchangeLogger getLogger() {
        return logger;
    }

    public Hashtable getProperties() {
        return properties;
    }

    /**
     * Null until setResolvedProperties is called.
     */
    public Hashtable getResolvedProperties() {
        return resolvedProperties;
    }

    public void setResolvedProperties(Hashtable resolvedProperties) {
        this.resolvedProperties = resolvedProperties;
    }
}
