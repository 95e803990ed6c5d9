package BelriVel;

import java.util.Hashtable;

/**
 * The engine connection: the connection properties by lowercase name, and the statement factory
 * that runs SQL on them.
 */
public class ConnectionProperties2 {
    protected Hashtable settings = new Hashtable();
    private String domain;

    public ConnectionProperties2(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setProperty(String name, Object value) {
        if (value == null)
            this.settings.remove(name.toLowerCase());
        else
            this.settings.put(name.toLowerCase(), value);
    }

    public String getProperty(String name) {
        Object value = this.settings.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }

    public boolean getBooleanOption(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value == null || value.length() == 0 ? defaultValue : "true".equalsIgnoreCase(value.trim());
    }

    public boolean isOptionEnabled(String name) {
        return getBooleanOption(name, false);
    }

    /**
     * The factory that turns SQL into statements; none on a connection without an SQL engine.
     */
    public StatementFactory createHandle() {
        return null;
    }
}
