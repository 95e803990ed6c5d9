package BelriVel;

/** The engine connection as the sign-in and the dialects see it; ConnectionProperties2 is the connection. */
public interface ConnectionConfig2 {
    ExchangeLogger getLogger();

    String getProperty(String name);
}
