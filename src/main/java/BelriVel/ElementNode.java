/*
 * Holds one parsed keyword element of an rsb script and links it into a tree. Each node keeps its
 * parent, its ordered children, and the text and attributes read for it, and a later pass stores
 * the built command in command. Children moved with retain leave the walked body but are still
 * held in retained.
 */
package BelriVel;

import java.util.Vector;

/** A keyword element of a parsed rsb script: name, attributes, body text, child elements and the command built for it. */
public class ElementNode {
    public final StringBuffer text = new StringBuffer();
    public Object command;
    public Vector attributes;
    /**
     * The script line of the element, which commands pass to ctx.setLine when they run.
     */
    public final int line;
    public final ScriptContext script;
    public String rootName;

    private final ElementNode parent;
    private final String qName;
    private final String prefix;
    private final String local;
    private final Vector<ElementNode> children = new Vector<ElementNode>();
    private final Vector<ElementNode> retained = new Vector<ElementNode>();

    public ElementNode(ElementNode parent, String uri, String qName, String prefix, String local, Vector attrs,
            Vector nsDecls, int col, int endCol, ScriptContext script, int line) {
        this.parent = parent;
        this.qName = qName;
        this.prefix = prefix;
        this.local = local;
        this.attributes = attrs;
        this.script = script;
        this.line = line;
        // rootName starts as the name of the script the element was read from.
        this.rootName = script.scriptName;
    }

    public String getKeyword() {
        return local;
    }

    public String getLocalName() {
        return getKeyword();
    }

    public String getId() {
        return getKeyword();
    }

    public String getElementName() {
        return qName;
    }

    public String getTagName() {
        return getElementName();
    }

    public String getScheme() {
        return prefix;
    }

    public ElementNode getParent() {
        return parent;
    }

    public ElementNode parent() {
        return getParent();
    }

    /**
     * Returns the live vector, not a copy, so changes made through it change this node's body.
     */
    public Vector getChildren() {
        return children;
    }

    public Vector children() {
        return getChildren();
    }

    public void addChild(ElementNode n) {
        children.addElement(n);
    }

    /**
     * Vector.removeElement removes only the first matching entry and does nothing when the node is
     * absent.
     */
    public void removeChild(ElementNode n) {
        children.removeElement(n);
    }

    /** Keeps the child for its parent's command but takes it out of the body that is walked. */
    public void retain(ElementNode n) {
        children.removeElement(n);
        retained.addElement(n);
    }
}
