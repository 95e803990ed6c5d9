/*
 * An abstract base that holds a session and a list of table source nodes, both fixed at
 * construction and returned by getters.
 */
package BelriVel;

public abstract class TableSourceBase {

    private final Session session;
    private final NodeList<SourceNode> tables;

    protected TableSourceBase(Session session, NodeList<SourceNode> tables) {
        this.session = session;
        this.tables = tables;
    }

    public Session getSession() {
        return session;
    }

    public NodeList<SourceNode> getTables() {
        return tables;
    }

}
