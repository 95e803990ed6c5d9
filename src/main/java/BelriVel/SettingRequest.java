/*
 * Wraps a setting name and value as an Attribute with an empty prefix; a null value marks a read.
 */
package BelriVel;

/** A setting to read (no value) or to set. */
class SettingRequest extends Attribute {
    SettingRequest(String name, String value) {
        super("", name, value);
    }

    public boolean is(String name) {
        return getName().equalsIgnoreCase(name);
    }

    public boolean isQuery() {
        return getValue() == null;
    }

    public String getText() {
        return getValue();
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getValue());
    }

    /**
     * Trims before parsing, so " 5 " gives 5; a null value or a non-number throws.
     */
    public int getInt() {
        return Integer.parseInt(getValue().trim());
    }
}
