package BelriVel;

/** The event sink of the request being served. */
public interface ActiveSink {
    EventSink sink();
}
