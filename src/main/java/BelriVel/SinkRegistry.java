package BelriVel;

/** Gives the event sink of the request the engine serves; the driver serves none, so there is no current one. */
public class SinkRegistry {

    public static ActiveSink current() {
        return null;
    }
}
