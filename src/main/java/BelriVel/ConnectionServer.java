package BelriVel;

/** The relay server that hosts connection handlers. */
public interface ConnectionServer {
    void processPending();

    void forward(String sourceId, String destinationId, String message);
}
