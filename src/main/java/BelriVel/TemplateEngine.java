package BelriVel;

/**
 * How rendered SQL writes names: plain identifiers as they are, others in brackets.
 */
public class TemplateEngine {
    public static final TemplateEngine DEFAULT = new TemplateEngine();

    public TemplateEngine copy() {
        return new TemplateEngine();
    }

    public String quote(String name) {
        return ParserHelper.isIdentifier(name) ? name : "[" + name.replace("]", "]]") + "]";
    }
}
