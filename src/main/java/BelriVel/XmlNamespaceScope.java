/*
 * Holds namespace state for the current XML element: element and attribute namespace lists, which
 * are handed to a NamespaceResolver and used for prefix lookup, and a list of declared prefixes
 * without duplicates. reset clears all of it and sets elementId to -1.
 */
package BelriVel;

class XmlNamespaceScope {
    private int elementId;
    private StringList elementNamespaces = new StringList();    // The XML namespaces as set on the current element on the XML tree
    private StringList attributeNamespaces = new StringList();

    private StringList usedNamespaces = new StringList();    // The set of declared XMLNamespaces statements


    public XmlNamespaceScope() {
        reset();
    }

    public void reset() {
        usedNamespaces.clear();
        elementId = -1;
        elementNamespaces.clear();
        attributeNamespaces.clear();
    }

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int in) {
        elementId = in;
    }

    public void applyTo(NamespaceResolver in) {
        in.setElementNamespaces(elementNamespaces);
        in.setAttributeNamespaces(attributeNamespaces);
    }

    public boolean matchesNamespace(String prefix, TextBuilder tmp) {
        return NamespaceResolver.resolve(elementNamespaces, attributeNamespaces, prefix, tmp);
    }

    public boolean isUsed(String prefix) {
        // Prefixes are compared through TextBuilder.matches against each stored entry.
        TextBuilder tmp = new TextBuilder();
        tmp.set(prefix);
        for (int i = 0; i < usedNamespaces.size(); i++) {
            if (tmp.matches(usedNamespaces.get(i))) {
                return true;
            }
        }
        return false;
    }

    public int getUsedCount() {
        return usedNamespaces.size();
    }

    public void addUsed(String prefix) {
        // Duplicates are skipped, so getUsedCount counts distinct prefixes.
        if (!isUsed(prefix)) {
            usedNamespaces.add(prefix);
        }
    }

    public void removeUsed(String prefix) {
        TextBuilder tmp = new TextBuilder();
        tmp.set(prefix);
        // Searches from the end and removes only the last matching entry.
        for (int i = usedNamespaces.size() - 1; i >= 0; i--) {
            if (tmp.matches(usedNamespaces.get(i))) {
                usedNamespaces.remove(i);
                break;
            }
        }
    }

    public void copyUsedTo(StringList state) {
        // The target is cleared first, so it ends up as an exact copy.
        state.clear();
        for (int i = 0; i < usedNamespaces.size(); i++) {
            state.add(usedNamespaces.get(i));
        }
    }

    @Override
    public String toString() {
        // Gives debugging text; attribute namespaces are not included.
        TextBuilder tmp = new TextBuilder();
        tmp.set("XmlElementId:");
        tmp.append(elementId + "");
        tmp.append(" UsedNS:");
        tmp.append(usedNamespaces.toString());
        tmp.append(" EleNS:");
        tmp.append(elementNamespaces.toString());
        return tmp.toString();
    }
}
