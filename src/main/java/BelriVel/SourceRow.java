package BelriVel;

import java.util.Hashtable;

/** A table of the connection as a row of attributes, such as other:customfolderid. */
public class SourceRow {
    private final Hashtable attributes;

    public SourceRow(Hashtable attributes) {
        this.attributes = attributes;
    }

    /** The attribute of that name, else of that name after "other:", as ServiceSchema writes other:entity. */
    public String getAttribute(String name) {
        String value = (String) attributes.get(name.toLowerCase());
        return value != null ? value : (String) attributes.get("other:" + name.toLowerCase());
    }

    public String getValue(String name) {
        return getAttribute(name);
    }

    public String getName() {
        return getAttribute("title");
    }

    /** TABLE or VIEW. */
    public String getType() {
        return getAttribute("type");
    }

    public String getProperty(String name) {
        return getAttribute(name);
    }
}
