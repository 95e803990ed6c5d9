package BelriVel;

/** Numbered feature switches of the engine; every feature is off. */
public class FeatureFlags {

    public static boolean isEnabled(int feature) {
        // False for every feature number.
        return false;
    }

    /**
     * A copy of the settings for a context run on another thread; the resource names are a copy too.
     */
    public static ScriptExecutionContext.Settings copySettings(ScriptExecutionContext.Settings s) {
        ScriptExecutionContext.Settings copy = new ScriptExecutionContext.Settings();
        // Parameters and the other fields are shared with the original. Only resourceNames gets a
        // new Vector, so names added on one thread do not reach the other; a null list throws.
        copy.parameters = s.parameters;
        copy.proxyServer = s.proxyServer;
        copy.proxyPort = s.proxyPort;
        copy.proxyUser = s.proxyUser;
        copy.proxyPassword = s.proxyPassword;
        copy.proxySsl = s.proxySsl;
        copy.proxyAuthScheme = s.proxyAuthScheme;
        copy.proxyAuto = s.proxyAuto;
        copy.connectionString = s.connectionString;
        copy.serialNumber = s.serialNumber;
        copy.httpMethod = s.httpMethod;
        copy.mode = s.mode;
        copy.sslEnabledProtocols = s.sslEnabledProtocols;
        copy.selectAll = s.selectAll;
        copy.resourceNames = new java.util.Vector(s.resourceNames);
        return copy;
    }
}
