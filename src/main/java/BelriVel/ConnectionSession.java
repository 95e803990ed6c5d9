/*
 * Holds per-connection state (connected flag, retry count, timeout, creation time) on top of
 * EngineConnection, together with a ConnectionConfig. setConfig copies the config's name and
 * description onto the session. applyConfig moves the config's properties into the inherited
 * settings table and caches the result on the config, so a later applyConfig with the same config
 * loads that cached table through loadProperties.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionSession extends EngineConnection {
    private int retryCount;
    private long timeout;
    /**
     * Set once when the object is created; nothing in this class changes it afterwards.
     */
    private long createdTime = System.currentTimeMillis();
    private boolean connected;
    private ConnectionConfig config;

    public ConnectionSession(String domain) {
        super(domain);
    }

    @Override
    public StatementFactory createHandle() {
        return new SqlStatementFactory();
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public ConnectionConfig getConfig() {
        return this.config;
    }

    public void setConfig(ConnectionConfig config) {
        this.config = config;
        // The timeout field receives the current time in milliseconds here; config must be
        // non-null, since its name and description are read next.
        this.setTimeout(System.currentTimeMillis());
        this.setName(config.getName());
        this.setDescription(config.getDescription());
    }

    public void applyConfig(ConnectionConfig config) {
        // On first use of a config, each property goes through setProperty, then the resulting
        // settings (including any set earlier) are copied and cached on the config; later calls
        // with that config skip setProperty and load the cached copy.
        Hashtable properties = config.getResolvedProperties();
        if (properties == null) {
            properties = config.getProperties();
            for (Enumeration names = properties.keys(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                this.setProperty(name, properties.get(name));
            }
            Hashtable clone = new Hashtable();
            for (Enumeration keys = this.settings.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                clone.put(key, this.settings.get(key));
            }
            config.setResolvedProperties(clone);
        } else {
            this.loadProperties(properties);
        }
        // Read from the raw properties under the lowercased key "driverconfigonly"; a missing or
        // unparsable value counts as false.
        if (StringUtil.parseBoolean((String) config.getProperties().get("DriverConfigOnly".toLowerCase()), false))
            this.getOptions().setConfigOnly(true);
    }

    public void loadProperties(Hashtable src) {
        // Cleared first, so keys absent from src do not survive the load.
        this.settings.clear();
        for (Enumeration keys = src.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            this.settings.put(key, src.get(key));
        }
    }
}
