package BelriVel;

/** The settings of a connection, by name in any case: ConnectionProperties2 has them. */
public interface ConnectionConfig2 {
    String getProperty(String name);
}
