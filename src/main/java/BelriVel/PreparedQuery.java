package BelriVel;

import java.util.List;

/** A query a relation filter prepared: the relations its table is read through. */
public class PreparedQuery {
    private final List<Relation> relations;

    public PreparedQuery(List<Relation> relations) {
        this.relations = relations;
    }

    public List<Relation> getRelations() {
        return relations;
    }
}
