package BelriVel;

/**
 * A data type as SQL text names it, such as VARCHAR(255).
 */
public class TypeSpec {
    private final String text;

    public TypeSpec(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
