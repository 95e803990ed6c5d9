package BelriVel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Iterator;

/**
 * A JSON document (read by Jackson) with a current node that paths move: "/" is the top value, and each step "[n]"
 * the n-th member of an object or element of an array. Values are read as their JSON text.
 */
public class JsonDocument {
    private JsonNode root;
    private JsonNode current;
    private String name = "";
    private String path = "/";

    public void load(String json) throws TestException {
        try {
            root = new ObjectMapper().readValue(json, JsonNode.class);
        } catch (JsonProcessingException e) {
            ErrorReporter.getInstance().report("The JSON cannot be read at offset " + Math.max(0, e.getLocation().getCharOffset()) + ".");
        }
        current = root;
        name = "";
        path = "/";
    }

    public void setPath(String path) throws TestException {
        JsonNode node = root;
        String name = "", at = "";
        for (String step : path.split("/"))
            if (step.length() > 0) {
                int n = Integer.parseInt(step.substring(1, step.length() - 1));
                if (node.size() < n)
                    ErrorReporter.getInstance().report("The JSON has no value at " + path + ".");
                name = key(node, n - 1);
                node = child(node, n - 1);
                at += "/[" + n + "]";
            }
        current = node;
        this.name = name;
        this.path = at.length() == 0 ? "/" : at;
    }

    // The name of the i-th member of an object; empty for an array.
    private static String key(JsonNode node, int i) {
        Iterator<String> names = node.fieldNames();
        for (; i > 0 && names.hasNext(); i--)
            names.next();
        return names.hasNext() ? names.next() : "";
    }

    private static JsonNode child(JsonNode node, int i) {
        return node.isArray() ? node.get(i) : node.get(key(node, i));
    }

    public String getPath() {
        return path;
    }

    public String getCurrentPath() {
        return getPath();
    }

    public String getName() {
        return name;
    }

    public String getCurrentName() {
        return getName();
    }

    /** 0 for an object, 1 for an array, 2 for a value. */
    public int getNodeType() {
        return current.isObject() ? 0 : current.isArray() ? 1 : 2;
    }

    /** The JSON text of a value; empty for an object or an array. */
    public String getText() {
        return current.isContainerNode() ? "" : current.toString();
    }

    public int getChildCount() {
        return current.size();
    }

    public String getKey(int i) {
        return key(current, i);
    }

    public String getValue(int i) {
        return child(current, i).toString();
    }
}
