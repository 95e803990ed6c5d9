package BelriVel;

/** Whether files are protected, and the keys of protection levels 0 and 1. */
public class FileProtectionConfig {
    public boolean enabled;
    public byte[] primaryKey;
    public byte[] secondaryKey;
}
