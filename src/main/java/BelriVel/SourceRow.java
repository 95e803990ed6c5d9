package BelriVel;

import java.util.Hashtable;

/** A table of the connection as a row of attributes, such as other:customfolderid. */
public class SourceRow {
    private final Hashtable attributes;

    public SourceRow(Hashtable attributes) {
        this.attributes = attributes;
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name.toLowerCase());
    }

    public String getProperty(String name) {
        return getAttribute(name);
    }
}
