package BelriVel;

/** Resolves XML namespace prefixes from the declarations in scope, each held as "prefix=uri" (the default one as "=uri"). */
public class NamespaceResolver {
    private StringList elementNamespaces = new StringList();
    private StringList attributeNamespaces = new StringList();

    public void setElementNamespaces(StringList namespaces) {
        elementNamespaces = namespaces;
    }

    public void setAttributeNamespaces(StringList namespaces) {
        attributeNamespaces = namespaces;
    }

    /** Puts the URI of prefix into uri, the latest declaration first; false when none is in scope. */
    public static boolean resolve(StringList elementNamespaces, StringList attributeNamespaces, String prefix, TextBuilder uri) {
        // The attribute declarations are searched before the element ones. An empty prefix finds
        // the default declaration "=uri".
        StringList[] scopes = {attributeNamespaces, elementNamespaces};
        for (StringList scope : scopes)
            for (int i = scope.size() - 1; i >= 0; i--)
                if (scope.get(i).startsWith(prefix + "=")) {
                    // For example, "x=urn:a" with prefix "x" sets uri to "urn:a".
                    uri.set(scope.get(i).substring(prefix.length() + 1));
                    return true;
                }
        return false;
    }
}
