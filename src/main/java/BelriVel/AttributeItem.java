package BelriVel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Represents an item holding named attributes, each with a list of values.
 */
public class AttributeItem {
    
    private boolean caseSensitive = false;

    /** The attribute names mapped to their vectors of values. */
    private HashMap attributes = new HashMap();

    /** The list of name prefixes to use when matching item names without a prefix */
    private Vector namespaces = null; // Vector of Strings

    /** Create a case-sensitive or case-insensitive item */
    public AttributeItem(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** Creates a copy of the supplied item. */
    public static AttributeItem copy(AttributeItem item)
            throws ServiceException {
        if (item == null) {
            return null;
        }

        AttributeItem newItem = new AttributeItem(item.isCaseSensitive());

        // Each value list is copied, so editing the copy's values leaves the source's lists alone;
        // namespaces are not copied.
        for (Enumeration e = ItemUtil.keys(item.attributes); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            newItem.putValues(name, new Vector((Vector) item.attributes.get(name)));
        }

        return newItem;
    }

    /** Copies all attributes of the source item into this item. */
    public void mergeFrom(AttributeItem source)
            throws ServiceException {
        if (source == null) {
            return;
        }

        for (Enumeration e = ItemUtil.keys(source.attributes); e.hasMoreElements(); ) {
            String attributeName = (String) e.nextElement();
            Vector values = new Vector((Vector) source.attributes.get(attributeName));

            // With matching case rules the whole list is stored under the same name.
            if (source.isCaseSensitive() == isCaseSensitive()) {
                // both case-sensitive or both case-insensitive can update an entire attribute at once
                putValues(attributeName, values);

            } else {
                // otherwise each value is set individually.
                for (int j = 0; j < values.size(); j ++) {
                    // Values are re-set one by one as "name#1", "name#2", ... so this item's own
                    // name parsing applies; errors are ignored, so names that do not parse are
                    // dropped. Values [a, b] for x become x#1=a and x#2=b.
                    setAttribute(attributeName + "#" + (j+1), (String) values.elementAt(j), true);
                }
            }
        }
    }

    /** Check if the attribute names are case-sensitive */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** Sets whether attribute names will be case sensitive */
    public void setCaseSensitive(boolean caseSensitive)
            throws ServiceException {
        // an item that already has attributes cannot be made case-insensitive
        if (!caseSensitive && (attributes.size() > 0)) {
            throw new ServiceException("RSBItem", "An item that already has attributes cannot be changed from " +
                    "case-sensitive to case-insensitive.");
        }
        this.caseSensitive = caseSensitive;
    }

    /** Gets the attributes dictionary */
    public HashMap getAttributes() {
        return attributes;
    }

    /** Sets the attributes dictionary */
    public void setAttributes(HashMap attrs) {
        // Stores the given map itself, so later changes through either reference are seen by both.
        this.attributes = attrs;
    }

    /** Gets the list of available attribute name prefixes. */
    public Vector getNamespaces() {
        // Creates an empty list on first access; an empty list adds no lookups in getValues.
        if (namespaces == null) {
            namespaces = new Vector();
        }
        return namespaces;
    }

    /** Sets the list of attribute name prefixes to search. */
    public void setNamespaces(Vector namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * Builds a list of attributes that match the search term
     *
     * @param nameToken The NameToken to match
     * @param results  Results for already found NameToken matches
     * @param useLists indicates whether to list all values or not
     */
    public void collectMatches(NameToken nameToken, HashMap results, boolean useLists) {
        for (Enumeration e = ItemUtil.keys(attributes); e.hasMoreElements(); ) {
            String fullName = (String) e.nextElement();

            boolean matched = false;
            boolean matchedPrefix = false;
            boolean matchedName = false;

            String prefix = "";
            String attribName;

            // "ns:name" has prefix ns; in "a@b:c" the colon follows the @ and is not a separator,
            // so the whole text is the name.
            int colonIndex = fullName.indexOf(':');
            if (colonIndex != -1) {
                int atSymbolIndex = fullName.indexOf('@');
                if ((atSymbolIndex >= 0) && (colonIndex > atSymbolIndex)) {
                    // a colon after an @ does not separate a prefix, so ignore it.
                    colonIndex = -1;
                }
            }

            if (colonIndex != -1) {
                prefix = fullName.substring(0, colonIndex);
                attribName = fullName.substring(colonIndex + 1);
            } else {
                prefix = "";
                attribName = fullName;
            }

            // check the namespace, if set.
            if (nameToken.prefix != null) {
                if (WildcardMatcher.matches(prefix, nameToken.prefix)) {
                    matchedPrefix = true;
                }

            } else {
                if (prefix.equals("")) {
                    matchedPrefix = true;
                }

                if (CompatibilityLevel.isEnabled(5) && nameToken.name.equals("*")) {
                    matchedPrefix = true;
                }
            }


            // check attribute name.
            if (nameToken.name != null) {
                if (nameToken.isWildcard) {
                    if (WildcardMatcher.matches(attribName, nameToken.name)) {
                        matchedName = true;
                    }

                } else {
                    if (nameToken.name.equals(attribName)) {
                        matchedName = true;
                    }
                }
            }

            matched = matchedPrefix && matchedName;

            if (matched) {
                Vector attribValues = (Vector) attributes.get(fullName);

                // With no index and lists requested, one key per value is added, e.g. three values
                // give name#1 to name#3; the result values are always empty strings.
                if (useLists && (nameToken.index == -1)) {
                    // get all values
                    for (int k = 0; k < attribValues.size(); k++) {
                        results.put(fullName + "#" + (k+1), "");
                    }
                } else {
                    results.put(fullName, "");
                }
            }
        }
    }

    /** Gets the values of the attribute with the supplied name, or null if not found. */
    public Vector getValues(String attributeName) {
        Vector values = (Vector) attributes.get(attributeName);

        // Prefixes are tried in list order and the first hit wins; names that already contain a
        // colon are looked up only as given.
        if ((values == null) && (namespaces != null) && (attributeName.indexOf(':') == -1)) {
            // we didn't find the attribute, and it wasn't specified with a prefix, so attempt to append
            // each prefix specified in the Namespaces list in turn.
            for (int j = 0; j < namespaces.size(); j ++) {
                String prefix = (String) namespaces.elementAt(j);

                values = (Vector) attributes.get(prefix + ":" + attributeName);
                if (values != null) {
                    // found one. Return it.
                    return values;
                }
            }
        }

        return values;
    }

    public Object getValue(String attributeName, int valueIndex)
            throws ServiceException {
        Vector values = getValues(attributeName);

        if (values == null) {
            return null;
        }

        // A negative index means none was given; that is an error only when there is more than one
        // value. The index here is zero-based, and an index past the end returns null.
        if ((values.size() > 1) && (valueIndex < 0)) {
            throw new ServiceException("rsb:item",
                    "More than one value is available for the attribute '" +
                            attributeName + "'. Please be explicit by using a name of the form attrname#1.");
        }

        if (valueIndex < 0) {
            valueIndex = 0;
        }

        if (valueIndex < values.size()) {
            return values.get(valueIndex);
        } else {
            return null;
        }
    }

    /**
     * Sets the attribute to the specified value
     *
     * @param rawName the name of the attribute
     * @param value   a string value for the attribute
     * @param ignoreError indicates whether errors should be ignored
     * @throws ServiceException if the name cannot be set and errors are not ignored
     */
    public boolean setAttribute(String rawName, String value, boolean ignoreError)
            throws ServiceException {
        NameToken nameToken = ItemUtil.parseName(rawName, caseSensitive);
        if (nameToken == null) {
            if (ignoreError) {
                return false;
            } else {
                throw new ServiceException("rsb:item", "Invalid attribute name: '" + rawName + "'.");
            }
        }

        // Wildcard names only count values and can never be set.
        if (nameToken.isWildcard) {
            if (ignoreError) {
                return false;
            } else {
                throw new ServiceException("rsb:item",
                        "Attribute '" + rawName + "' is a meta attribute used to find the number of values " +
                                "available. It cannot be set.");
            }
        }

        String attributeName = nameToken.attributeName;

        if (nameToken.isIndexed) {
            Vector values = (Vector) attributes.get(attributeName);

            if (values == null) {
                // create if setting, skip if disposing
                if (value == null) {
                    return false;
                }
                values = new Vector();
            }

            if (value != null) {
                // Index -1 appends; any other index is one-based and pads with empty strings.
                // Setting #4 on one value gives [old, "", "", value].
                if (nameToken.index == -1) {
                    // add
                    values.add(value);

                } else {
                    if (nameToken.index > 32768) {
                        if (ignoreError) {
                            return false;
                        } else {
                            throw new ServiceException("rsb:item", "An attribute cannot hold more than 32768 values.");
                        }
                    }

                    for (int j = values.size(); j < nameToken.index; j ++) {
                        values.insertElementAt("", values.size());
                    }

                    values.setElementAt(value, nameToken.index - 1);
                }

                // Stored again because the list may have just been created.
                attributes.put(attributeName, values);

            } else {
                // dispose
                if ((values.size() >= nameToken.index) && (nameToken.index > 0)) {
                    values.removeElementAt(nameToken.index - 1);

                    // remove empty attributes
                    if (values.size() == 0) {
                        attributes.remove(attributeName);
                    }
                }
            }
        } else {
            // A plain name replaces all values with one, or removes the attribute when the value
            // is null.
            putValue(attributeName, value);
        }

        return true;
    }

    /** Set the specified attribute to a single value. */
    public void putValue(String attributeName, String value) {
        if (value != null) {
            Vector v =  new Vector();
            v.insertElementAt(value, 0);
            attributes.put(attributeName, v);
        } else {
            attributes.remove(attributeName);
        }
    }

    /** Sets the specified attribute to a list of values. */
    public void putValues(String attributeName, Vector values) {
        if (values != null) {
            attributes.put(attributeName, values);
        } else {
            attributes.remove(attributeName);
        }
    }

    /** Adds a value to the list of values for an attribute (creating the attribute if necessary). */
    public void addValue(String name, String value)
            throws ServiceException {
        // A null value is ignored rather than removing anything.
        if (value == null) {
            return;
        }

        NameToken nameToken = ItemUtil.parseName(name, caseSensitive);
        if (nameToken == null) {
            throw new ServiceException("rsb:item", "Invalid attribute name: '" + name + "'.");
        }

        // Unlike setAttribute, indexed names are refused here as well as wildcards.
        if (nameToken.isWildcard || nameToken.isIndexed) {
            throw new ServiceException("rsb:item",
                    "Attribute '" + name + "' is a meta attribute used to find the number of values " +
                            "available. It cannot be set.");
        }

        String attributeName = nameToken.attributeName;

        Vector values = (Vector) attributes.get(attributeName);

        if (values == null) {
            values = new Vector();
        }

        values.add(value);
        attributes.put(attributeName, values);
    }

    /**
     * Removes the attributes specified by the supplied list.
     *
     * @param names a list of attribute names to remove, or null for all
     */
    public void removeAttributes(Vector names)
            throws ServiceException {
        // Null clears everything. Otherwise names are removed exactly as given, with no parsing,
        // prefixes or case handling.
        if (names == null) {
            attributes = new HashMap();
        } else {
            for (int j = 0; j < names.size(); j++) {
                Object attrName = names.elementAt(j);

                attributes.remove(attrName);
            }
        }
    }


    @Override
    public String toString() {
        StringBuffer value = new StringBuffer();

        for (Enumeration e = ItemUtil.keys(attributes); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();

            value.append(key).append("=");

            Vector v = getValues(key);

            for (int j = 0; j < v.size(); j ++) {
                value.append((String) v.get(j));

                if (j != (v.size() - 1)) {
                    value.append(", ");
                }
            }

            value.append(" \r\n");
        }

        return value.toString();
    }
}
