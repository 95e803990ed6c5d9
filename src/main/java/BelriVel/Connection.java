package BelriVel;

/** The connection as the operations that touch the disk see it. */
public interface Connection {
    void checkPermission(String kind, String operation);
}
