package BelriVel;

/**
 * How parameters are written in SQL text: the pattern of a parameter, {0} standing for its name.
 */
public class FormatSpec {
    private final String pattern;

    public FormatSpec(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
