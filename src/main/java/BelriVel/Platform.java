package BelriVel;

/** The runtimes whose limits the code checks. */
public enum Platform {
    ANDROID
}
