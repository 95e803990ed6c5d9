package BelriVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** An XML element of a SOAP request, written by toString. */
public class SoapElement {
    protected final String qname;
    protected final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    protected final ArrayList<SoapElement> children = new ArrayList<SoapElement>();
    protected String text;

    public SoapElement(String qname) {
        this.qname = qname;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addChild(SoapElement child) {
        children.add(child);
    }

    public void setText(String text) {
        this.text = text;
    }
}
