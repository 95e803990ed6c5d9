/*
 * Holds one mutable text in a StringBuilder and offers edits, queries and appends over it.
 * Whole-text edits such as replace, trim, format and keepRange compute a new string and store it
 * through set, which clears the buffer first. Appends add to the end in place. setText and
 * setValue are aliases that behave exactly like set.
 */
package BelriVel;

import java.net.URLEncoder;

/** A mutable text. */
public class TextBuilder {
    private StringBuilder text = new StringBuilder();

    public void set(String value) {
        text.setLength(0);
        // A null value leaves the text empty instead of appending "null".
        if (value != null)
            text.append(value);
    }

    public void setText(String value) {
        set(value);
    }

    public void setValue(String value) {
        set(value);
    }

    public String getText() {
        return text.toString();
    }

    public String getValue() {
        return getText();
    }

    public void assign(TextBuilder other) {
        set(other.getText());
    }

    public void clear() {
        text.setLength(0);
    }

    public int length() {
        return text.length();
    }

    public boolean isEqual(String value) {
        // Case-sensitive; a null value gives false.
        return getText().equals(value);
    }

    public boolean matches(String value) {
        return isEqual(value);
    }

    public boolean endsWith(String value) {
        return getText().endsWith(value);
    }

    public boolean contains(String value) {
        return text.indexOf(value) >= 0;
    }

    public int indexOf(char c) {
        // Returns -1 when the character is absent.
        return text.indexOf(String.valueOf(c));
    }

    public String substringFrom(int start) {
        return text.substring(start);
    }

    /**
     * end is exclusive, and the range is read before set clears the buffer, so "abcdef" with 1 and
     * 3 keeps "bc".
     */
    public void keepRange(int start, int end) {
        set(text.substring(start, end));
    }

    public void append(String value) {
        // Unlike set, a null value here appends the text "null".
        text.append(value);
    }

    public void appendChar(char c) {
        text.append(c);
    }

    /** Appends the first length characters of value. */
    public void appendPart(String value, int length) {
        // Throws when length exceeds the length of value.
        text.append(value, 0, length);
    }

    /** Appends value URL-encoded (UTF-8). */
    public void appendEncoded(String value) {
        try {
            // Spaces come out as %20 rather than +.
            text.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new ConfigException(e);
        }
    }

    public void replace(String from, String to) {
        set(getText().replace(from, to));
    }

    public void trim() {
        set(getText().trim());
    }

    public void format(String pattern, Object[] args) {
        set(String.format(pattern, args));
    }

    @Override
    public String toString() {
        return getText();
    }
}
