package BelriVel;

interface QueryVisitor {
    void visit(ElementNode namespaceName) throws ParseException;
}
