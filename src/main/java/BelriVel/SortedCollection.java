package BelriVel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of items kept in the order of compare, by default that of their sort keys.
 */
public abstract class SortedCollection implements Comparator<Object> {
    protected List items;

    public SortedCollection(Object[] items) {
        // The list is copied so that sorting leaves the caller's array in its own order.
        this.items = new ArrayList(Arrays.asList(items));
        // Sorting calls getSortKey here, before any subclass constructor body has run, so
        // subclasses must not rely on their own fields in it.
        Collections.sort(this.items, this);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int index) throws CoreException {
        // Valid indexes run from 0 to getCount() - 1.
        if (index < 0 || index >= items.size())
            throw new CoreException("range", SqlMessages.format("The index {0} is out of range.", index));
        return items.get(index);
    }

    /** Names in any case, a null name first. */
    protected int compareNames(String a, String b) {
        // Nulls sort first. Names equal but for case compare as 0, so a stable sort keeps their
        // input order.
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareToIgnoreCase(b);
    }

    protected abstract String getKeyPart(Object o, String part);

    protected abstract String getSortKey(Object o);

    public int compare(Object a, Object b) {
        return compareNames(getSortKey(a), getSortKey(b));
    }
}
