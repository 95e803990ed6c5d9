package BelriVel;

import java.io.StringReader;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML document with a current element that paths move: "/[1]" is the root element, and each further step "[n]"
 * the n-th child element, "name" or "name[n]" the first or n-th child element of that local name.
 */
public class XmlDocument {
    private Document document;
    private Element current;

    public void setOption(String option) {
    }

    public void setConfig(String option) {
        setOption(option);
    }

    /** As load, for callers that take no checked error: a document that cannot be read is an IllegalArgumentException. */
    public void loadXml(String xml) {
        try {
            load(xml);
        } catch (TestException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void setXPath(String path) {
        try {
            setPath(path);
        } catch (TestException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean hasXPath(String path) {
        return hasPath(path);
    }

    public String getText() {
        return getValue();
    }

    public String getChildTag(int i) {
        return getChildName(i);
    }

    /** The current element's outer XML. */
    public String getXml() {
        try {
            java.io.StringWriter out = new java.io.StringWriter();
            javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new javax.xml.transform.dom.DOMSource(current), new javax.xml.transform.stream.StreamResult(out));
            return out.toString();
        } catch (javax.xml.transform.TransformerException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void load(String xml) throws TestException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The DOCTYPE declaration is refused, so no entities or external DTD can be declared;
            // such input fails the parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // document is assigned only on a successful parse; a failure goes to the
            // ErrorReporter.
            ErrorReporter.getInstance().report("The XML cannot be read: " + e.getMessage());
        }
    }

    public void setPath(String path) throws TestException {
        // current is replaced even when nothing is found, so after a failed setPath it is null.
        current = find(path);
        if (current == null)
            ErrorReporter.getInstance().report("The XML has no element at " + path + ".");
    }

    public boolean hasPath(String path) {
        // Unlike setPath, this leaves current where it is.
        return find(path) != null;
    }

    private Element find(String path) {
        Node node = document;
        // Empty steps from a leading or doubled "/" are skipped, so "/[1]" and "[1]" are the same
        // path. An empty path ends on the document node, which is not an Element, and gives null.
        for (String step : path.split("/")) {
            if (step.length() == 0)
                continue;
            int b = step.indexOf('[');
            String name = b < 0 ? step : step.substring(0, b);
            // n counts from 1. "[0]" goes below zero at the first match, never reaches zero, and
            // finds nothing. A non-numeric index throws NumberFormatException.
            int n = b < 0 ? 1 : Integer.parseInt(step.substring(b + 1, step.length() - 1));
            Node found = null;
            for (Element child : elements(node))
                if ((name.length() == 0 || name.equals(child.getLocalName()) || name.equals(child.getNodeName())) && --n == 0) {
                    found = child;
                    break;
                }
            if (found == null)
                return null;
            node = found;
        }
        return node instanceof Element ? (Element) node : null;
    }

    private static ArrayList<Element> elements(Node node) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    /** The path of the current element, as "/[i]/[j]/...". */
    public String getCurrentPath() {
        StringBuilder path = new StringBuilder();
        for (Node n = current; n instanceof Element; n = n.getParentNode())
            path.insert(0, "/[" + (elements(n.getParentNode()).indexOf(n) + 1) + "]");
        return path.toString();
    }

    public String getParentPath() {
        String path = getCurrentPath();
        // Drops the last step: "/[1]/[2]" gives "/[1]", and the root gives "".
        return path.substring(0, path.lastIndexOf('/'));
    }

    public String getName() {
        return current.getNodeName();
    }

    public String getCurrentName() {
        return getName();
    }

    public String getPrefix() {
        return StringUtil.orDefault(current.getPrefix(), "");
    }

    /** The element's own text, trimmed. */
    public String getValue() {
        StringBuilder text = new StringBuilder();
        for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(n.getNodeValue());
        return text.toString().trim();
    }

    public int getChildCount() {
        return elements(current).size();
    }

    public String getChildName(int i) {
        return elements(current).get(i).getNodeName();
    }

    public String getChildPrefix(int i) {
        return StringUtil.orDefault(elements(current).get(i).getPrefix(), "");
    }

    public int getAttributeCount() {
        // Namespace declarations are attributes in this DOM, so they are counted here and can be
        // read by index.
        return current.getAttributes().getLength();
    }

    public String getAttributeName(int i) {
        Node a = current.getAttributes().item(i);
        // Falls back to the qualified name for an attribute node that has no local name.
        return a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
    }

    public String getAttributePrefix(int i) {
        return StringUtil.orDefault(current.getAttributes().item(i).getPrefix(), "");
    }

    public String getAttributeValue(int i) {
        return current.getAttributes().item(i).getNodeValue();
    }
}
