package BelriVel;

/** The settings of a connection, by name in any case, and its log: ConnectionProperties2 has them. */
public interface ConnectionConfig2 {
    ExchangeLogger getLogger();

    String getProperty(String name);
}
