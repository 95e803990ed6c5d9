package BelriVel;
import java.util.Vector;
public class ElementNode {
  public final StringBuffer text = new StringBuffer();
  public Object command; public Vector attributes; public final int line; public ScriptContext context; public ScriptContext script; public String rootName;
  public ElementNode(ElementNode parent, String uri, String qName, String prefix, String local, Vector attrs, Vector ns, int c1, int c2, ScriptContext ctx, int line){this.line=line;}
  public String getKeyword(){return null;} public String getElementName(){return null;} public String getLocalName(){return null;} public String getTagName(){return null;}
  public String getScheme(){return null;} public String getId(){return null;} public ElementNode getParent(){return null;} public Vector getChildren(){return null;}
  public void addChild(ElementNode n){} public void removeChild(ElementNode n){} public void retain(ElementNode n){} public ElementNode parent(){return getParent();} public java.util.Vector children(){return getChildren();}
}
