package BelriVel;

/**
 * Gives the text of a message in a language.
 */
public interface MessageTranslator {
    String translate(String language, String message);
}
