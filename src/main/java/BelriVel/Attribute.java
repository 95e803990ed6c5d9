/*
 * Holds an attribute name, its optional prefix and its value. getQName joins prefix and name with
 * a colon unless the prefix is empty.
 */
package BelriVel;

/** An attribute of a keyword element, with its value already decoded. */
public class Attribute {
    private final String prefix;
    private final String name;
    private final String value;

    public Attribute(String prefix, String name, String value) {
        // A null prefix becomes empty, so getType, which returns the prefix, and getQName never
        // see null.
        this.prefix = prefix == null ? "" : prefix;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return prefix;
    }

    public String getQName() {
        return prefix.length() == 0 ? name : prefix + ":" + name;
    }
}
