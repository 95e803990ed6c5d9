/*
 * Builds an XML element tree in memory from a qualified name, ordered attributes, optional text
 * and children. toString writes it recursively, escaping attribute values and text with
 * OsUtils.escapeXml.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** An XML element of a SOAP request, written by toString. */
public class SoapElement {
    protected final String qname;
    protected final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    protected final ArrayList<SoapElement> children = new ArrayList<SoapElement>();
    protected String text;

    public SoapElement(String qname) {
        this.qname = qname;
    }

    /**
     * A name set again keeps its first position in the output, with the new value.
     */
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addChild(SoapElement child) {
        children.add(child);
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(qname);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(OsUtils.escapeXml(a.getValue())).append('"');
        }
        // Self-closing only when there is no text and no children; an empty text "" gives
        // "<a></a>".
        if (text == null && children.isEmpty()) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        // The text is written before all children.
        if (text != null) {
            sb.append(OsUtils.escapeXml(text));
        }
        for (SoapElement child : children) {
            sb.append(child);
        }
        return sb.append("</").append(qname).append('>').toString();
    }

    /** Appends the element to the text; indent and the flag are not used: the XML is written without spaces. */
    public void write(String indent, StringBuilder out, boolean flag) {
        out.append(this);
    }

    /**
     * Delegates to write, so overriding write changes both.
     */
    public void writeTo(String indent, StringBuilder out, boolean flag) {
        write(indent, out, flag);
    }
}
