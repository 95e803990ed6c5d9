package BelriVel;

/** Assertions on the state of a parse. */
public class Check {

    public static void isTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("A required condition does not hold.");
        }
    }
}
