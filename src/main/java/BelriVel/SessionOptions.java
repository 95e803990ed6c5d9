package BelriVel;

/**
 * What a target database of caching and replication allows: read-only, blocked commands, transactions
 * (enabled), reconnects, cached metadata, file-based tables (rows replaced, never updated), lower-case names
 * (cdsMode), emptying a table with DELETE, and schema changes made by copying through a query.
 */
public class SessionOptions {
    public boolean enabled;
    public boolean autoReconnect;
    public boolean cacheMetadata;
    public boolean extendedMode;
    public boolean fileBased;
    public boolean readOnly;
    public boolean cdsMode;
    public boolean allowDeleteAll = true;
    public boolean allowStreamingTransforms;
    public boolean stripTablePrefix;
    public String[] blockedCommands = new String[0];
    public String[] disabledCommands = new String[0];
    public String[] excludedStatements = new String[0];

    /** Whether the command (CREATE, INSERT, ...) is blocked. */
    public boolean blocks(String command) {
        for (String[] list : new String[][] { blockedCommands, disabledCommands, excludedStatements })
            for (String c : list)
                if (c.equalsIgnoreCase(command))
                    return true;
        return readOnly && !"SELECT".equalsIgnoreCase(command);
    }
}
