/*
 * Keeps a process-wide set of table names matched in any case, and recognizes DUAL by its name in
 * any case.
 */
package BelriVel;

import java.util.Hashtable;

/**
 * The tables the engine answers for itself, by name.
 */
public class TableRegistry {
    private static final Hashtable<String, String> KNOWN = new Hashtable<String, String>();

    public static void register(String name) {
        // Keys are lower-cased so lookups ignore case; registering a name again in another case
        // replaces the stored spelling.
        KNOWN.put(name.toLowerCase(), name);
    }

    public static boolean isDualTable(String catalog, String schema, String name) {
        return "DUAL".equalsIgnoreCase(name);
    }

    public static boolean isKnownTable(String catalog, String schema, String name) {
        return name != null && KNOWN.containsKey(name.toLowerCase());
    }
}
