package BelriVel;

import java.util.Hashtable;

/** The process-wide runtime settings of the engine, set and read with config("Name=value") and config("Name"). */
public class RuntimeSettings {
    private static final Hashtable<String, String> SETTINGS = new Hashtable<String, String>();
    private static int mode;

    /**
     * With "Name=value" sets the setting and returns "", with "Name" returns its value or "" when unset; names
     * are in any case.
     */
    public String config(String s) {
        int eq = s.indexOf('=');
        if (eq >= 0) {
            SETTINGS.put(s.substring(0, eq).trim().toLowerCase(), s.substring(eq + 1).trim());
            return "";
        }
        String value = SETTINGS.get(s.trim().toLowerCase());
        return value == null ? "" : value;
    }

    public void setMode(int m) {
        mode = m;
    }

    public static int getMode() {
        return mode;
    }
}
