/*
 * Records supported function names in upper case, so lookups ignore case. find reports unsupported
 * for any name that was never added.
 */
package BelriVel;

import java.util.Hashtable;

/**
 * The functions a data source evaluates itself; the engine evaluates the others.
 */
public class Capabilities {
    private final Hashtable<String, Capability> functions = new Hashtable<String, Capability>();

    public void add(String function) {
        functions.put(function.toUpperCase(), new Capability(true));
    }

    public Capability find(NamedFunction function) {
        Capability c = functions.get(function.getName().toUpperCase());
        // A miss builds a new unsupported Capability each time rather than storing one.
        return c != null ? c : new Capability(false);
    }

    public static class Capability {
        private final boolean supported;

        Capability(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return supported;
        }
    }
}
