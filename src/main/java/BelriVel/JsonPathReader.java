/*
 * Parses JSON text with Jackson and selects nodes by path; setInput and parse must come before any
 * selection, and getSelectedValue reads the most recent successful one.
 */
package BelriVel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Reads a JSON text and selects values by path: "/json" is the document, then member names (or indexes). */
public class JsonPathReader {
    private String input = "";
    private JsonNode document;
    private JsonNode selected;

    public void setInput(String input) {
        this.input = input;
    }

    public void parse() {
        try {
            document = new ObjectMapper().readTree(input);
        } catch (java.io.IOException e) {
            throw new ConfigException(e);
        }
    }

    public boolean trySelectPath(String path) {
        // Dropping "/json" leaves a JSON Pointer: "/json/a/0" looks up "/a/0", and "/json" alone
        // selects the whole document.
        JsonNode node = document.at(path.substring("/json".length()));
        if (node.isMissingNode())
            return false;
        selected = node;
        return true;
    }

    public void selectPath(String path) {
        if (!trySelectPath(path))
            throw new ConfigException(1, "No value at " + path + ".");
    }

    public String getSelectedValue() {
        // Scalars yield their plain text, so a string comes back without quotes; objects and
        // arrays yield their JSON text.
        return selected.isValueNode() ? selected.asText() : selected.toString();
    }
}
