package BelriVel;

/** The settings of a connection, by name in any case, and its log: EngineConnection has them. */
public interface ConnectionProperties {
    ExchangeLogger getLogger();

    /**
     * Names match in any case; ConnectionConfig lowercases them.
     */
    String getProperty(String name);
}
