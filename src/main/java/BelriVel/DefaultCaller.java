package BelriVel;

/** The engine's own caller; the engine only checks that it has one. */
public class DefaultCaller implements Caller {

    public DefaultCaller(Object owner, ExchangeLogger logger) {
    }
}
