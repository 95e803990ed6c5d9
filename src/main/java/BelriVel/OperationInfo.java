/*
 * Holds the parsed info block of a script or operation. addContent joins the given pieces into XML
 * and parses it with the JDK DOM parser. It then records the info element's attributes, and its
 * attr, input and output children as Field entries; the getters and resolve read those collections
 * afterwards. The info element is the root itself, or the root's first child element when the root
 * is a script element under any prefix.
 */
package BelriVel;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The info descriptor of a script or an operation: its attributes, columns (attr or output) and inputs. */
public class OperationInfo {

    /** A column (attr) or an input of the descriptor, with its attributes under lower-case names. */
    public static class Field {
        public String name;
        /**
         * Keys are the attribute names lower-cased, and values are their text.
         */
        public Hashtable attrs = new Hashtable();
        public boolean isInput;
    }

    public boolean dynamic = false;
    private String name;
    private String connection;
    /**
     * Holds the text of the last addContent call, even when parsing it then fails.
     */
    private String xml = "";
    private Vector names = new Vector();
    private Hashtable attributes = new Hashtable();
    private Vector columns = new Vector();
    private Vector inputs = new Vector();

    public OperationInfo(String name, String connection) {
        this.name = name;
        this.connection = connection;
    }

    /**
     * Null pieces are skipped. Attributes and fields add to those of earlier calls, so the same
     * content given twice lists each field twice; only xml is replaced.
     */
    public void addContent(String head, String body, String close, String tag, String tail) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {head, body, close, tag, tail}) {
            if (part != null) {
                sb.append(part);
            }
        }
        xml = sb.toString();
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, prefixed names stay whole in the tag name, and
            // localName strips the prefix.
            factory.setNamespaceAware(false);
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("The info content could not be parsed: " + e.getMessage(), e);
        }
        Element info = root;
        if ("script".equals(localName(root))) {
            info = firstElement(root);
        }
        // A script element with no child element gives no attributes and no fields.
        if (info == null) {
            return;
        }
        NamedNodeMap atts = info.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            attributes.put(atts.item(i).getNodeName().toLowerCase(), atts.item(i).getNodeValue());
        }
        NodeList children = info.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String kind = localName((Element) child);
            // Other child elements and text are ignored, and attr and output both become columns.
            if (kind.equals("attr") || kind.equals("input") || kind.equals("output")) {
                Field field = new Field();
                field.isInput = kind.equals("input");
                NamedNodeMap fa = child.getAttributes();
                for (int j = 0; j < fa.getLength(); j++) {
                    field.attrs.put(fa.item(j).getNodeName().toLowerCase(), fa.item(j).getNodeValue());
                }
                // A field without a name attribute keeps a null name.
                field.name = (String) field.attrs.get("name");
                (field.isInput ? inputs : columns).add(field);
            }
        }
    }

    private static String localName(Element e) {
        String n = e.getTagName();
        // rsb:Attr gives attr; a name without a colon is kept whole, since indexOf returns -1 and
        // the substring starts at 0.
        return n.substring(n.indexOf(':') + 1).toLowerCase();
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    public void addNames(String[] n) {
        for (String s : n) {
            names.add(s);
        }
    }

    public void prepare(ScriptExecutionContext c) throws OperationException {
        c.setInfo(this);
    }

    /**
     * Returns only the defaults to add, leaving vars unchanged: each named input with a default
     * whose variable is unset. An input page with default 1 and no page variable gives page=1.
     */
    public DataMap resolve(DataMap vars, ScriptExecutionContext c) throws OperationException {
        DataMap result = new DataMap();
        for (int i = 0; i < inputs.size(); i++) {
            Field f = (Field) inputs.get(i);
            String dflt = (String) f.attrs.get("default");
            if (dflt != null && f.name != null && vars.getValue(f.name) == null) {
                result.put(f.name, dflt);
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public Vector getColumns() {
        return columns;
    }

    public Vector getInputs() {
        return inputs;
    }

    public String getAttribute(String n) {
        // Lookups ignore case, matching the lower-cased keys.
        return (String) attributes.get(n.toLowerCase());
    }

    public String toXml() {
        return xml;
    }
}
