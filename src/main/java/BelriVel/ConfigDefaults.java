package BelriVel;

/** Default values of the engine's connection-string keys, taken from the JVM's system properties. */
public class ConfigDefaults {

    /**
     * The system property of that name, or null.
     */
    public static String get(String key) {
        return System.getProperty(key);
    }
}
