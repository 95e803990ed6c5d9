package BelriVel;

/**
 * A category of log entries of caching and replication.
 */
public class MessageCategory {
    private final String name;

    public MessageCategory(String name) {
        this.name = name;
    }

    /** The category of entries about that object (a connection, a table). */
    public String format(Object about) {
        return name + " " + about;
    }

    /** The category in the language of that locale or session; only English here. */
    public String get(Object locale) {
        return name;
    }

    public String resolve(Object locale) {
        return name;
    }
}
