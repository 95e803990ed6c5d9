package BelriVel;
public abstract class ElseHostCommand implements Command, QueryVisitor, ElseHostTag { public void visit(ElementNode n) throws ParseException {} }
