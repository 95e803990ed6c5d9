package BelriVel;

/** How far a condition is pushed to the server. */
public class PushdownResult {
    private final Level level;

    public PushdownResult(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** None: applied locally only; Partial: pushed and applied locally; Ultimate: pushed only. */
    public enum Level {
        None, Partial, Ultimate
    }
}
