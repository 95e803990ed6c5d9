package BelriVel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Prepares the reading of a table whose rows belong to the rows of another: a relation (collectRelations) names the
 * table's column, the other table and its column that gives the values, with a WHERE for the other table's rows
 * (whereClause); the table is then read once for each value. criteriaColumns holds the columns the query's WHERE
 * compares, in lower case.
 */
public abstract class RelationBase {
    protected boolean includeRelations;
    protected Set<String> criteriaColumns = new HashSet<String>();

    public RelationBase(ConnectionProperties settings, SqlParser parser) {
    }

    public PreparedQuery prepareQuery(QueryRequest queryRequest, ParamList paramList, int queryTag) throws Exception {
        QueryBody query = queryRequest.getQueryInfo().getQuery().getSelect();
        // Criteria columns are gathered before relations, so collectRelations can consult them.
        collectColumns(query.getWhere());
        // Relations are collected only when includeRelations is set. Otherwise the list is empty.
        return new PreparedQuery(includeRelations ? collectRelations(query.getName()) : new ArrayList<Relation>());
    }

    private void collectColumns(DataSource node) {
        if (node instanceof BinaryNode) {
            // Walks both sides of AND and OR.
            collectColumns(((BinaryNode) node).getLeft());
            collectColumns(((BinaryNode) node).getRight());
        } else if (node instanceof ComparisonNode) {
            // For an ExistsNode the tested expression counts, for other comparisons the left side.
            // Only a bare column is recorded, not a column on the right.
            DataSource column = node instanceof ExistsNode ? ((ExistsNode) node).getExpression() : ((ComparisonNode) node).getLeft();
            if (column instanceof ColumnExpression)
                criteriaColumns.add(((ColumnExpression) column).getName().toLowerCase());
        }
    }

    public abstract ArrayList<Relation> collectRelations(String tableName) throws ProviderException;
}
