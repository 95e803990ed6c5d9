package BelriVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes an item as RSS elements: rss:title as title and so on, other attributes under their own names. An item
 * (not the channel) is wrapped in an item element, which declares the namespaces when includeHeader is set.
 */
public class RowWriter {
    public boolean includeHeader = true;
    private Hashtable namespaceDecls;
    private boolean channel;
    private DataMap item;

    public RowWriter(Hashtable namespaceDecls, boolean channel, DataMap item) {
        this.namespaceDecls = namespaceDecls;
        this.channel = channel;
        this.item = item;
    }

    public String render() {
        StringBuffer out = new StringBuffer();
        if (!channel) {
            out.append("<item");
            for (Enumeration e = namespaceDecls.elements(); includeHeader && e.hasMoreElements(); ) {
                out.append(" " + e.nextElement());
            }
            out.append(">");
        }
        Vector names = item.getKeys("*");
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            String tag = name.toLowerCase().startsWith("rss:") ? name.substring(4) : name;
            Vector values = item.getValues(name, false);
            for (int j = 0; j < values.size(); j++) {
                out.append("<" + tag + ">" + StringUtil.escape((String) values.elementAt(j)) + "</" + tag + ">");
            }
        }
        if (!channel) {
            out.append("</item>\n");
        }
        return out.toString();
    }
}
