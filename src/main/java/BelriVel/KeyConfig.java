package BelriVel;

import java.util.Hashtable;

/** The settings of a connection string "key=value;key2=value2", with keys in any case. */
public class KeyConfig {
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    public KeyConfig(String connectionString) {
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                values.put(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
            }
        }
    }

    /**
     * The value of the key, or null when the string does not set it.
     */
    public String get(String key) {
        return values.get(key.toLowerCase());
    }
}
