package BelriVel;

/**
 * Options of an engine connection.
 */
public class ConnectionOptions {
    private boolean configOnly;

    /**
     * Whether the connection takes its properties from its configuration only.
     */
    public boolean isConfigOnly() {
        return configOnly;
    }

    public void setConfigOnly(boolean configOnly) {
        this.configOnly = configOnly;
    }
}
