/*
 * Wraps an untyped Vector with typed add, get and remove by index; get casts each item back to
 * String, and toString shows the items in Vector's bracketed list form.
 */
package BelriVel;

import java.util.Vector;

/** A list of strings. */
public class StringList {
    private Vector items = new Vector();

    public void clear() {
        items.clear();
    }

    public void add(String value) {
        items.add(value);
    }

    public int size() {
        return items.size();
    }

    public String get(int index) {
        return (String) items.get(index);
    }

    public void remove(int index) {
        items.remove(index);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
