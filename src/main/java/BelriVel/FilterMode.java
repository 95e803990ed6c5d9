package BelriVel;

/** What became of a condition the URL builder was given: NONE, left to the driver; PSEUDO, sent to the server and still applied by the driver. */
public enum FilterMode {
    NONE, PSEUDO
}
