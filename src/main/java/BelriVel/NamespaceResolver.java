package BelriVel;

/** Resolves XML namespace prefixes from the declarations in scope, each held as "prefix=uri" (the default one as "=uri"). */
public class NamespaceResolver {
    private StateStack elementNamespaces = new StateStack();
    private StateStack attributeNamespaces = new StateStack();

    public void setElementNamespaces(StateStack namespaces) {
        elementNamespaces = namespaces;
    }

    public void setAttributeNamespaces(StateStack namespaces) {
        attributeNamespaces = namespaces;
    }

    /** Puts the URI of prefix into uri, the latest declaration first; false when none is in scope. */
    public static boolean resolve(StateStack elementNamespaces, StateStack attributeNamespaces, String prefix, TextBuilder uri) {
        StateStack[] scopes = {attributeNamespaces, elementNamespaces};
        for (StateStack scope : scopes)
            for (int i = scope.size() - 1; i >= 0; i--)
                if (scope.get(i).startsWith(prefix + "=")) {
                    uri.set(scope.get(i).substring(prefix.length() + 1));
                    return true;
                }
        return false;
    }
}
