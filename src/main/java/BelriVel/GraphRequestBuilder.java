package BelriVel;

/**
 * The URL of a request for a Graph table when the connection signs in as an application rather than a user. This
 * build signs in as a user only (ReferenceUtil.isDelegated is false), so nothing builds such a URL.
 */
public class GraphRequestBuilder {

    public GraphRequestBuilder(EngineConnection connection) {
    }

    public void setMethod(String method) {
    }

    public void setEntity(String entity) {
    }

    public void setDelegated(boolean delegated) {
    }

    public void setQuery(NativeQuery query) {
    }

    public String[] getPathParameters() {
        return new String[0];
    }

    public void setAllUsers() {
    }

    public void setParameter(String name, String value) {
    }

    /**
     * Every setter drops its value, so build always returns an empty string and getPathParameters
     * an empty array.
     */
    public String build() {
        return "";
    }
}
