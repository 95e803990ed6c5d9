package BelriVel;

/**
 * The context a value is read from.
 */
public class SourceContext {
}
