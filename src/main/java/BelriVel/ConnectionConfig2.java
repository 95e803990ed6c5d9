package BelriVel;

import java.util.Properties;

/**
 * The connection properties of a database the engine connects to, by lowercase name, with the engine's logger.
 */
public class ConnectionConfig2 extends ConnectionConfig {
    private final ExchangeLogger logger;

    public ConnectionConfig2(String name, Properties props, ExchangeLogger logger) {
        super(name, null, props);
        this.logger = logger;
    }

    public String getProperty(String name) {
        return (String) getProperties().get(name.toLowerCase());
    }

    public ExchangeLogger getLogger() {
        return logger;
    }
}
