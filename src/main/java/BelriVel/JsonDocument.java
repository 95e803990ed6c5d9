package BelriVel;

import java.util.ArrayList;

/**
 * A JSON document with a current node that paths move: "/" is the top value, and each step "[n]" the n-th member of
 * an object or element of an array. Values are read as their JSON text.
 */
public class JsonDocument {
    private String text;
    private int pos;
    private Node root;
    private Node current;

    private static class Node {
        String name;
        String text;
        int type = 2;
        Node parent;
        ArrayList<Node> children = new ArrayList<Node>();
    }

    public void load(String json) throws TestException {
        text = json;
        pos = 0;
        try {
            root = parse("", null);
        } catch (RuntimeException e) {
            ErrorReporter.getInstance().report("The JSON cannot be read at offset " + pos + ".");
        }
        current = root;
    }

    private Node parse(String name, Node parent) {
        Node node = new Node();
        node.name = name;
        node.parent = parent;
        int start = skipSpace();
        char c = text.charAt(pos);
        if (c == '{' || c == '[') {
            node.type = c == '{' ? 0 : 1;
            pos++;
            if (text.charAt(skipSpace()) != (c == '{' ? '}' : ']'))
                do {
                    String key = "";
                    if (node.type == 0) {
                        key = parse("", null).text.replace("\"", "");
                        if (text.charAt(skipSpace()) != ':')
                            throw new IllegalArgumentException();
                        pos++;
                    }
                    node.children.add(parse(key, node));
                } while (text.charAt(skipSpace()) == ',' && ++pos > 0);
            if (text.charAt(pos++) != (c == '{' ? '}' : ']'))
                throw new IllegalArgumentException();
        } else if (c == '"') {
            for (pos++; text.charAt(pos) != '"'; pos++)
                if (text.charAt(pos) == '\\')
                    pos++;
            pos++;
        } else {
            while (pos < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos)) < 0)
                pos++;
        }
        node.text = text.substring(start, pos);
        return node;
    }

    private int skipSpace() {
        while (Character.isWhitespace(text.charAt(pos)))
            pos++;
        return pos;
    }

    public void setPath(String path) throws TestException {
        Node node = root;
        for (String step : path.split("/"))
            if (step.length() > 0) {
                int n = Integer.parseInt(step.substring(1, step.length() - 1));
                if (node.children.size() < n)
                    ErrorReporter.getInstance().report("The JSON has no value at " + path + ".");
                node = node.children.get(n - 1);
            }
        current = node;
    }

    public String getPath() {
        String path = "";
        for (Node n = current; n.parent != null; n = n.parent)
            path = "/[" + (n.parent.children.indexOf(n) + 1) + "]" + path;
        return path.length() == 0 ? "/" : path;
    }

    public String getCurrentPath() {
        return getPath();
    }

    public String getName() {
        return current.name;
    }

    public String getCurrentName() {
        return getName();
    }

    /** 0 for an object, 1 for an array, 2 for a value. */
    public int getNodeType() {
        return current.type;
    }

    /** The JSON text of a value; empty for an object or an array. */
    public String getText() {
        return current.type == 2 ? current.text : "";
    }

    public int getChildCount() {
        return current.children.size();
    }

    public String getKey(int i) {
        return current.children.get(i).name;
    }

    public String getValue(int i) {
        return current.children.get(i).text;
    }
}
