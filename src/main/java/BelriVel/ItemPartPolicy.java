/*
 * A TableFilter that rebuilds each query from only its table name, schema, name and alias, keeping
 * the source only for TVF tables. Joins are refused only for JoinPart tables, and the filter is
 * always enabled.
 */
package BelriVel;

final class ItemPartPolicy implements TableFilter {
    @Override
    public Query apply(Query query, TableKind tableKind) {
        if (TableKind.TVF == tableKind) {
            return Query.builder(query.getTableName(), query.getSchema(), query.getName()).source(query.getSource()).alias(query.getAlias()).build();
        } else {
            return Query.builder(query.getTableName(), query.getSchema(), query.getName()).alias(query.getAlias()).build();
        }
    }

    @Override
    public boolean canJoin(Query query, TableKind tableKind) {
        return tableKind != TableKind.JoinPart;
    }

    @Override
    public boolean isEnabled(Query query, TableKind tableKind) {
        return true;
    }
}
