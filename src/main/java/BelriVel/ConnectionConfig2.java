package BelriVel;

/** The settings of a connection, by name in any case, and its log: EngineConnection has them. */
public interface ConnectionConfig2 {
    ExchangeLogger getLogger();

    String getProperty(String name);
}
