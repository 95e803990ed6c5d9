/*
 * Lets a walker over a parsed statement receive each kind of node. Every method has an empty or
 * forwarding default, so an implementation overrides only the kinds it needs. visitStatement,
 * visitColumn, visitCondition and visitTable forward to the matching visit overload.
 */
package BelriVel;

/**
 * Visits the nodes of a parsed statement.
 */
public interface AstVisitor {

    default void visit(Query table) throws Exception {
    }

    default void visit(RecordSource source) throws Exception {
    }

    default void visit(ColumnSet column) throws Exception {
    }

    default void visit(FunctionNode node) throws Exception {
    }

    default void visit(AliasNode alias) throws Exception {
    }

    default void visitStatement(RecordSource source) throws Exception {
        visit(source);
    }

    default void visitTableName(String name) throws Exception {
    }

    default void visitColumn(ColumnSet column) throws Exception {
        visit(column);
    }

    default void visitCondition(FunctionNode node) throws Exception {
        // A null condition is skipped, so callers can pass a statement's absent condition without
        // a check.
        if (node != null)
            visit(node);
    }

    default void visitTable(Query table) throws Exception {
        visit(table);
    }

    default void write(String text) throws Exception {
    }
}
