package BelriVel;

import java.util.Hashtable;

/**
 * The URL of a request for a Graph table when the connection signs in as an application (no "me"): the user's
 * path, users/{UserId}/, and the table's path with its reference column's value, as for MessageAttachments
 * messages/{MessageId}/attachments.
 */
public class GraphRequestBuilder {
    private final ConnectionProperties2 connection;
    private final Hashtable<String, String> parameters = new Hashtable<String, String>();
    private String entity;
    private NativeQuery query;

    public GraphRequestBuilder(ConnectionProperties2 connection) {
        this.connection = connection;
    }

    public void setMethod(String method) {
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setDelegated(boolean delegated) {
    }

    public void setQuery(NativeQuery query) {
        this.query = query;
    }

    /** The columns the path takes that the query does not give. */
    public String[] getPathParameters() {
        return ConfigParser.lookupValue(query.getStatement().getWhere(), "UserId") == null ? new String[] { "UserId" } : new String[0];
    }

    public void setAllUsers() {
    }

    public void setParameter(String name, String value) {
        parameters.put(name.toLowerCase(), value == null ? "" : value);
    }

    public String build() {
        String user = parameters.containsKey("userid") ? parameters.get("userid") : ConfigParser.lookupValue(query.getStatement().getWhere(), "UserId");
        return GraphUrlUtil.getBaseUrl(connection) + "users/" + StringUtil.urlEncode(StringUtil.orDefault(user, "")) + "/messages/"
                + StringUtil.urlEncode(StringUtil.orDefault(ConfigParser.lookupValue(query.getStatement().getWhere(), "MessageId"), "")) + "/"
                + (entity.equalsIgnoreCase("MessageAttachments") ? "attachments" : entity.toLowerCase());
    }
}
