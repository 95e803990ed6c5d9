package BelriVel;

import java.util.ArrayList;

/** The attributes of an XML element as a SoapResponseReader sees them: names (without prefix) and values in order. */
public class XmlAttributes {
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> values = new ArrayList<String>();

    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public int getLength() {
        return names.size();
    }

    public String getName(int i) {
        return names.get(i);
    }

    public String getValue(int i) {
        return values.get(i);
    }
}
