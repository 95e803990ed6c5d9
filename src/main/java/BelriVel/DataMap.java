/*
 * Keeps attributes as entries keyed by their lower-cased name in insertion order, so lookups
 * ignore case while each attribute keeps the spelling it was first written with. Names go through
 * ItemUtil.parseName into a token that marks an index (name#2), a count form or a wildcard; read
 * and write are the core that most getters and setters delegate to. Setters that declare no
 * exception go through writeQuietly and drop errors from invalid or meta names. Child items, the
 * flag, map, list and items are separate stores that the attribute methods do not touch.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/** A named script item: case-insensitive attributes in insertion order, each holding a list of string values. */
public class DataMap {
    public String name;
    /**
     * Key is the lower-cased name; the Entry keeps the spelling it was created with.
     */
    private LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();
    /**
     * Child items keyed by lower-cased name; clear, copy and putAll do not touch them.
     */
    private HashMap<String, DataMap> children = new HashMap<String, DataMap>();
    private boolean flag;
    private HashMap map;
    private Vector list;
    private ArrayList items = new ArrayList();

    /**
     * Values are strings; a 1-based index n maps to position n - 1.
     */
    private static class Entry {
        String name;
        Vector values = new Vector();

        Entry(String name) {
            this.name = name;
        }
    }

    public DataMap() {
    }

    public DataMap(String name) {
        this.name = name;
    }

    /**
     * Returns null for null; otherwise a new item with the same name and its own copy of each
     * attribute's value list, filled via putAll.
     */
    public static DataMap copy(DataMap m, boolean deep) {
        if (m == null) {
            return null;
        }
        DataMap result = new DataMap(m.name);
        result.putAll(m);
        return result;
    }

    /**
     * The result holds the attributes and the source's attributes are cleared; a null source gives
     * null.
     */
    public static DataMap transfer(DataMap m, boolean deep) {
        DataMap result = copy(m, deep);
        if (m != null) {
            m.clear();
        }
        return result;
    }

    private static String key(String n) {
        return n.toLowerCase();
    }

    private static ServiceException metaError(String n) {
        return new ServiceException("rsb:item", "Attribute '" + n + "' is a meta attribute used to find the number of "
                + "values available, or a wildcard. It cannot be set.");
    }

    /**
     * An exact key wins; only a wildcard token falls back to the first entry, in insertion order,
     * whose name matches.
     */
    private Entry find(NameToken t) {
        Entry e = entries.get(key(t.attributeName));
        if (e == null && t.isWildcard) {
            String pattern = key(t.attributeName);
            for (Entry candidate : entries.values()) {
                if (WildcardMatcher.matches(key(candidate.name), pattern)) {
                    return candidate;
                }
            }
        }
        return e;
    }

    /**
     * A null pattern returns every name, in insertion order and original spelling.
     */
    private Vector names(String pattern) {
        Vector result = new Vector();
        for (Entry e : entries.values()) {
            if (pattern == null || WildcardMatcher.matches(key(e.name), key(pattern))) {
                result.add(e.name);
            }
        }
        return result;
    }

    /**
     * For values [a, b] under "To": read("to", false, 0) takes index 1 and gives "a"; "to#2" gives
     * "b"; a non-zero index argument overrides the name's own index; strict with no index and two
     * values throws.
     */
    private String read(String n, boolean strict, int index) throws ServiceException {
        NameToken t = ItemUtil.parseName(n, true);
        if (t == null) {
            return null;
        }
        Entry e = find(t);
        // Checked before the null test so a missing attribute counts as "0".
        if (t.isCount) {
            return String.valueOf(e == null ? 0 : e.values.size());
        }
        if (e == null) {
            return null;
        }
        if (index <= 0) {
            index = t.index;
        }
        if (index <= 0) {
            if (strict && !t.isIndexed && e.values.size() > 1) {
                throw new ServiceException("rsb:item", "More than one value is available for the attribute '" + n
                        + "'. Please be explicit by using a name of the form attrname#1.");
            }
            index = 1;
        }
        // An index past the end gives null rather than an error.
        return index <= e.values.size() ? (String) e.values.get(index - 1) : null;
    }

    private void write(String n, String v, boolean append) throws ServiceException {
        NameToken t = ItemUtil.parseName(n, true);
        if (t == null) {
            throw new ServiceException("rsb:item", "Invalid attribute name: '" + n + "'.");
        }
        // A wildcard may only be used to delete matching attributes; setting a value through it,
        // or using a count form, raises the meta error.
        if (t.isWildcard) {
            if (v == null && !t.isCount) {
                remove(n);
                return;
            }
            throw metaError(n);
        }
        String k = key(t.attributeName);
        Entry e = entries.get(k);
        if (v == null) {
            if (e == null) {
                return;
            }
            // Deleting name#n removes that one value and drops the attribute once it has none
            // left.
            if (t.index > 0) {
                if (t.index <= e.values.size()) {
                    e.values.remove(t.index - 1);
                }
                if (e.values.isEmpty()) {
                    entries.remove(k);
                }
            } else if (!append && !t.isIndexed) {
                entries.remove(k);
            }
            return;
        }
        if (e == null) {
            e = new Entry(t.attributeName);
            entries.put(k, e);
        }
        if (t.index > 0) {
            // Pads with empty strings: writing "c" to x#3 over [a] gives [a, "", c].
            while (e.values.size() < t.index) {
                e.values.add("");
            }
            e.values.set(t.index - 1, v);
        } else if (append || t.isIndexed) {
            e.values.add(v);
        } else {
            e.values.clear();
            e.values.add(v);
        }
    }

    /**
     * Used by put, putValue, setAttribute, updateValue and setValueAt, which declare no exception.
     */
    private void writeQuietly(String n, String v) {
        try {
            write(n, v, false);
        } catch (ServiceException e) {
            // a meta or invalid name cannot be written; the no-throw setters ignore it
        }
    }

    public void put(String n, String v) {
        writeQuietly(n, v);
    }

    public void putValue(String n, String v) {
        writeQuietly(n, v);
    }

    public void setValue(String n, String v) throws EngineException {
        write(n, v, false);
    }

    public void setAttribute(String n, String v) {
        writeQuietly(n, v);
    }

    public void add(String n, String v) throws ServiceException {
        // A null value is ignored here, whereas the set methods treat null as a delete.
        if (v != null) {
            write(n, v, true);
        }
    }

    public void addValue(String n, String v) throws ServiceException {
        add(n, v);
    }

    public void appendValue(String n, String v) throws CodedException {
        add(n, v);
    }

    /**
     * Returns false when the name is invalid or a meta name.
     */
    public boolean trySetValue(String n, String v) {
        try {
            write(n, v, false);
            return true;
        } catch (ServiceException e) {
            return false;
        }
    }

    public void updateValue(String n, String v) {
        writeQuietly(n, v);
    }

    /**
     * Replaces the whole list with a copy; null or empty removes the attribute; invalid or
     * wildcard names are ignored without error.
     */
    public void setValues(String n, Vector v) {
        NameToken t = ItemUtil.parseName(n, true);
        if (t == null || t.isWildcard) {
            return;
        }
        String k = key(t.attributeName);
        if (v == null || v.isEmpty()) {
            entries.remove(k);
            return;
        }
        Entry e = entries.get(k);
        if (e == null) {
            e = new Entry(t.attributeName);
            entries.put(k, e);
        }
        e.values = new Vector(v);
    }

    public void putValues(String n, Vector v) {
        setValues(n, v);
    }

    public void putStack(String n, Vector v) {
        setValues(n, v);
    }

    public void setValueAt(String n, String v, int i) {
        // i is 0-based: i = 0 writes n#1.
        writeQuietly(n + "#" + (i + 1), v);
    }

    public void setText(String n, String v) throws ServiceException {
        write(n, v, false);
    }

    public void addAll(DataMap m) {
        putAll(m);
    }

    /**
     * Each source attribute overwrites this item's list with a copy; attributes only present here
     * are kept; passing this item itself changes nothing.
     */
    public void putAll(DataMap m) {
        if (m == null || m == this) {
            return;
        }
        for (Entry source : m.entries.values()) {
            String k = key(source.name);
            Entry e = entries.get(k);
            if (e == null) {
                e = new Entry(source.name);
                entries.put(k, e);
            }
            e.values = new Vector(source.values);
        }
    }

    public void merge(DataMap m) {
        if (m == null) {
            return;
        }
        // Only attributes absent here are added; existing ones keep their values.
        for (Entry source : m.entries.values()) {
            String k = key(source.name);
            if (!entries.containsKey(k)) {
                Entry e = new Entry(source.name);
                e.values = new Vector(source.values);
                entries.put(k, e);
            }
        }
    }

    public void copyFrom(DataMap m) {
        putAll(m);
    }

    /** Copies every attribute of m over this item's; when clearFirst is set, this item keeps only m's attributes. */
    public void copyFrom(DataMap m, boolean clearFirst) {
        // Skipped when m is this item, as clearing first would empty the source before copying.
        if (clearFirst && m != this) {
            clear();
        }
        putAll(m);
    }

    public String getValue(String n) {
        try {
            // Not strict, so several values give the first; any error becomes null.
            return read(n, false, 0);
        } catch (ServiceException e) {
            return null;
        }
    }

    public String getValue(String n, boolean strict) throws ServiceException {
        return read(n, strict, 0);
    }

    public String getValue(String n, boolean strict, int index) throws CodedException {
        return getValueAt(n, strict, index);
    }

    public String getFirstValue(String n, boolean strict) throws CodedException {
        return getValue(n, strict, 1);
    }

    public String getValueAt(String n, boolean strict, int index) throws ServiceException {
        // Rejects 0 and negatives here, although read would treat 0 as using the index in the
        // name.
        if (index <= 0) {
            throw new ServiceException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");
        }
        return read(n, strict, index);
    }

    public String getAttribute(String n) {
        return getValue(n);
    }

    public String getText(String n) {
        return getValue(n);
    }

    public String getText(String n, boolean strict) throws ServiceException {
        return getValue(n, strict);
    }

    public String getTextAt(String n, boolean strict, int index) throws ServiceException {
        return getValueAt(n, strict, index);
    }

    public String getValueFlagged(String n, boolean flagged) {
        return getValue(n);
    }

    /** Returns the values of n (null when absent); for a null or wildcard name, the matching attribute names. */
    public Vector getValues(String n, boolean strict) {
        if (n == null) {
            return names(null);
        }
        NameToken t = ItemUtil.parseName(n, true);
        if (t == null) {
            return null;
        }
        // The count form gives a one-element list holding the count as text.
        if (t.isCount) {
            Vector result = new Vector();
            result.add(getValue(n));
            return result;
        }
        if (t.isWildcard) {
            return names(t.attributeName);
        }
        Entry e = entries.get(key(t.attributeName));
        if (e == null) {
            return null;
        }
        // An indexed name gives that single value, or null when out of range; a plain name gives a
        // copy of the whole list.
        if (t.index > 0) {
            if (t.index > e.values.size()) {
                return null;
            }
            Vector result = new Vector();
            result.add(e.values.get(t.index - 1));
            return result;
        }
        return new Vector(e.values);
    }

    /** The attribute names that match the wildcard pattern (all for null). */
    public Vector getKeys(String pattern, boolean strict) {
        return names(pattern);
    }

    public Vector getKeys(String pattern) {
        return getKeys(pattern, false);
    }

    /** The namespace of a prefix such as rss; null when it is not a known one. */
    public String getNamespaceUri(String prefix) {
        return (String) ScriptUtils.lookup(prefix + ":");
    }

    /** The namespaces of the prefixes of the attribute names, by prefix (known ones only). */
    public HashMap getEntries() {
        HashMap result = new HashMap();
        for (Entry e : entries.values()) {
            if (ScriptUtils.lookup(e.name) != null) {
                result.put(e.name.substring(0, e.name.indexOf(':')), ScriptUtils.lookup(e.name));
            }
        }
        return result;
    }

    public void putDefault(String n, String v) {
        // Writes only when getValue gives null, that is for an absent attribute or an unreadable
        // name.
        if (getValue(n) == null) {
            putValue(n, v);
        }
    }

    public String findValue(String n, boolean strict) {
        return getValue(n);
    }

    public String getString(String n, boolean strict) {
        return getValue(n);
    }

    public Vector getNames(String pattern, boolean strict) {
        return getKeys(pattern, strict);
    }

    public Vector matchKeys(String pattern) {
        return getKeys(pattern, false);
    }

    public String getValueAt(String n, int index) throws ServiceException {
        return getValueAt(n, false, index);
    }

    public Vector getValueList(String n, boolean strict) {
        return getValues(n, strict);
    }

    public Vector listAttributes(String n, boolean strict) {
        return names(n);
    }

    public boolean hasValue(String n, String v) {
        NameToken t = ItemUtil.parseName(n, true);
        Entry e = t == null ? null : find(t);
        // Compares with equals through Vector.contains; a wildcard checks only the first matching
        // attribute.
        return e != null && e.values.contains(v);
    }

    public int countOf(String n) {
        NameToken t = ItemUtil.parseName(n, true);
        Entry e = t == null ? null : find(t);
        if (e == null) {
            return 0;
        }
        // For values [a, b]: "x" counts 2, "x#2" counts 1, "x#3" counts 0.
        if (t.index > 0) {
            return t.index <= e.values.size() ? 1 : 0;
        }
        return e.values.size();
    }

    public int count(String n) {
        return countOf(n);
    }

    public int getValueCount(String n, boolean strict) throws CodedException {
        return countOf(n);
    }

    public int getInt(String n, boolean strict) throws ServiceException {
        String v = getValue(n, strict);
        // Absent or blank values give 0; otherwise the trimmed text must parse as an int or a
        // ServiceException is thrown.
        if (v == null || v.trim().length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ServiceException("rsb:item", "The value of the attribute '" + n + "' is not an integer: " + v + ".");
        }
    }

    public String getName(int i) {
        // Walks the insertion order, so the cost grows with i; out of range gives null.
        if (i < 0 || i >= entries.size()) {
            return null;
        }
        Iterator<Entry> it = entries.values().iterator();
        for (int j = 0; j < i; j++) {
            it.next();
        }
        return it.next().name;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        this.name = n;
    }

    public void remove(String n) throws ServiceException {
        NameToken t = ItemUtil.parseName(n, true);
        // Count forms are ignored; there is nothing stored to remove.
        if (t == null || t.isCount) {
            return;
        }
        if (t.isWildcard) {
            String pattern = key(t.attributeName);
            // Removes through the iterator so the map can be changed during the walk.
            for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
                if (WildcardMatcher.matches(key(it.next().name), pattern)) {
                    it.remove();
                }
            }
        } else if (t.index > 0) {
            // An indexed name removes just that value through write.
            write(n, null, false);
        } else {
            entries.remove(key(t.attributeName));
        }
    }

    public void removeAttribute(String n) throws CodedException {
        remove(n);
    }

    public void clear() {
        // Only attributes are cleared; the name, children and other fields stay.
        entries.clear();
    }

    /**
     * Copies matching attributes with their own value lists into a new item of the same name; the
     * pattern is matched case-insensitively.
     */
    public DataMap subset(String pattern, boolean deep) {
        DataMap result = new DataMap(name);
        for (Entry source : entries.values()) {
            if (pattern == null || WildcardMatcher.matches(key(source.name), key(pattern))) {
                Entry e = new Entry(source.name);
                e.values = new Vector(source.values);
                result.entries.put(key(source.name), e);
            }
        }
        return result;
    }

    public DataMap select(String pattern, boolean deep) {
        return subset(pattern, deep);
    }

    public DataMap getChild(String path, boolean create) throws ServiceException {
        // The path is used whole as one lower-cased key; a created child keeps the spelling given.
        DataMap child = children.get(key(path));
        if (child == null && create) {
            child = new DataMap(path);
            children.put(key(path), child);
        }
        return child;
    }

    public void setChild(DataMap m, boolean nat) throws ServiceException {
        // A child with a null name is stored under the empty key.
        children.put(key(m.name == null ? "" : m.name), m);
    }

    public void setFilter(String f) {
    }

    public void finish() {
    }

    public void setAttributeInfo(String n, String v) {
    }

    public void setAttributeLabel(String n, String v) {
    }

    public HashMap toHashMap() {
        // Keeps insertion order; keys have the stored spelling and each value is a copy of the
        // list.
        HashMap result = new LinkedHashMap();
        for (Entry e : entries.values()) {
            result.put(e.name, new Vector(e.values));
        }
        return result;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean b) {
        this.flag = b;
    }

    public HashMap getMap() {
        return map;
    }

    public void setMap(HashMap m) {
        this.map = m;
    }

    public Vector getList() {
        return list;
    }

    public void setList(Vector l) {
        this.list = l;
    }

    public ArrayList getItems() {
        return items;
    }
}
