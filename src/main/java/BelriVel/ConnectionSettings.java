package BelriVel;

/** The connection's properties by name. */
public interface ConnectionSettings {
    String getValue(String name);
}
