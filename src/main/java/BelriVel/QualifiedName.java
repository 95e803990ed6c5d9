package BelriVel;

/** A name with its prefix, as rss:title. */
public class QualifiedName {
    public final String prefix;
    public final String localName;

    public QualifiedName(String prefix, String localName) {
        this.prefix = prefix;
        this.localName = localName;
    }
}
