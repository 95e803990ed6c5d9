package BelriVel;

import java.util.HashMap;
import java.util.Vector;

/**
 * <p>A record of named, possibly multi-valued fields.</p>
 */
public interface RecordSet extends ResultRow {
    /**
     * <p>Returns the value of the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     */
    public String getValue(String fieldName) throws ScriptException;

    /**
     * <p>Returns the value of the field with the given name at the given index.</p>
     *
     * @param fieldName		The name of the desired field.
     * @param index			The index of the value.
     */
    public String getValueAt(String fieldName, int index) throws ScriptException;

    /**
     * <p>Returns the int value of the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     */
    public int getInt(String fieldName) throws ScriptException;

    /**
     * <p>Returns the names of all fields.</p>
     *
     * @return An array containing the names of the fields.
     */
    public String[] getNames();

    /**
     * <p>Returns all values of the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     */
    public String[] getValues(String fieldName);

    /**
     * <p>Sets the value of the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     * @param value			The value to set on the field.
     */
    public void setValue(String fieldName, String value) throws ScriptException;

    /**
     * <p>Sets the value of the field with the given name at the given index.</p>
     *
     * @param fieldName		The name of the desired field.
     * @param value			The value to set on the field.
     * @param index			The index of the value.
     */
    public void setValueAt(String fieldName, String value, int index) throws ScriptException;

    /**
     * <p>Removes the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     */
    public void remove(String fieldName) throws ScriptException;

    /**
     * <p>Initializes this record from another one.</p>
     *
     * @param inputDS		The record to copy.
     */
    public void copyFrom(RecordSet inputDS) throws ScriptException;

    /**
     * <p>Sets a flag on or off.</p>
     *
     * @param flag			True or False.
     */
    public void setFlag(boolean flag);

    /**
     * <p>Returns the flag.</p>
     *
     * @return The flag.
     */
    public boolean isFlag();

    /**
     * <p>Returns a HashMap representing the record.</p>
     *
     */
    public HashMap getMap() throws ScriptException;

    /**
     * <p>Sets the record from a HashMap.</p>
     *
     * @param map		The HashMap.
     */
    public void setMap(HashMap map) throws ScriptException;

    /**
     * <p>Returns a list representing the record.</p>
     *
     */
    public Vector getList() throws ScriptException;

    /**
     * <p>Sets the record from a list.</p>
     *
     * @param list		The list.
     */
    public void setList(Vector list) throws ScriptException;

    /**
     * <p>Returns the number of values of the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     */
    public int countOf(String fieldName) throws ScriptException;

    /**
     * <p>Adds a value to a field.</p>
     *
     * @param fieldName		The name of the desired field.
     * @param value			The value to add to the field.
     */
    public void addValue(String fieldName, String value) throws ScriptException;

    /**
     * <p>Sets the values of the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     * @param values        The vector of string values to set.
     */
    public void setValues(String fieldName, Vector values) throws ScriptException;

    /**
     * <p>Returns the name of the field at the given index.</p>
     *
     * @param index		The position of the field requested.
     */
    public String getName(int index) throws ScriptException;

    /**
     * <p>Returns the value of the field with the given name, or null when it cannot be read.</p>
     *
     * @param fieldName		The name of the desired field.
     */
    public default String get(String fieldName) {
        // Returns null when getValue throws, so a caller cannot tell a failed read apart from a
        // value that is really null. Use getValue directly when the cause of the failure matters.
        try {
            return getValue(fieldName);
        } catch (ScriptException e) {
            // The ScriptException is dropped here and not reported anywhere.
            return null;
        }
    }

    /**
     * <p>Sets the value of the field with the given name.</p>
     *
     * @param fieldName		The name of the desired field.
     * @param value			The value to set on the field.
     */
    public default void put(String fieldName, String value) throws ScriptException {
        // Forwards straight to setValue, so an implementation that overrides setValue changes put
        // as well. The exceptions thrown by setValue reach the caller unchanged.
        setValue(fieldName, value);
    }

}
