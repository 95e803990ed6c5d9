package BelriVel;
public abstract class ContainerElement implements Command, QueryVisitor { static final SchemeEndpoints DEFINITION=new SchemeEndpoints("script","rsb:script","api:script","arc:script","try","scope"); public void visit(ElementNode n) throws ParseException {} }
