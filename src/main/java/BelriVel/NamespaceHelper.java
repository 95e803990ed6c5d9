package BelriVel;

/** Makes the xmlns attribute that declares a prefix. */
public class NamespaceHelper {
    public String declaration;

    public void addNamespace(String prefix, String uri) {
        declaration = "xmlns:" + prefix + "=\"" + StringUtil.escape(uri) + "\"";
    }
}
