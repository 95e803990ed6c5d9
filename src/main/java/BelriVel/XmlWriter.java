package BelriVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds XML from paths such as t:Item[0]/t:Field@Attr: an [n] tells apart siblings of one name and is not written,
 * an @ names an attribute, and elements are written in the order they were first named.
 */
public class XmlWriter {
    private final Node root = new Node("");

    public void setIndent(boolean indent) {
    }

    public void addElement(String path, String value) {
        int at = path.indexOf('@');
        Node node = root;
        for (String step : (at < 0 ? path : path.substring(0, at)).split("/")) {
            if (step.length() > 0) {
                node = node.child(step);
            }
        }
        if (at < 0) {
            node.text = value;
        } else {
            node.attributes.put(path.substring(at + 1), value);
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Node child : root.children) {
            child.write(out);
        }
        return out.toString();
    }

    private static class Node {
        final String step;
        final String name;
        String text;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final ArrayList<Node> children = new ArrayList<Node>();

        Node(String step) {
            this.step = step;
            this.name = step.indexOf('[') < 0 ? step : step.substring(0, step.indexOf('['));
        }

        Node child(String step) {
            for (Node child : children) {
                if (child.step.equals(step)) {
                    return child;
                }
            }
            Node child = new Node(step);
            children.add(child);
            return child;
        }

        void write(StringBuilder out) {
            out.append('<').append(name);
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                out.append(' ').append(a.getKey()).append("=\"").append(StringUtil.escape(a.getValue())).append('"');
            }
            out.append('>').append(text == null ? "" : StringUtil.escape(text));
            for (Node child : children) {
                child.write(out);
            }
            out.append("</").append(name).append('>');
        }
    }
}
