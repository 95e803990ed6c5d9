/*
 * Parses an OData CSDL document into one SchemaNamespace per Schema element, at any depth, each
 * holding its entity and complex types keyed by namespace plus name. Within each type, Property
 * children map names to type strings, NavigationProperty children record the target type and
 * whether it is a collection, and Key children list the key property names. Any failure to parse
 * becomes a MetadataException.
 */
package BelriVel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The CSDL of an OData service ($metadata): its schemas. */
public class SchemaContext {
    public List<SchemaNamespace> namespaces = new ArrayList<SchemaNamespace>();

    public static SchemaContext parse(String xml) throws MetadataException {
        SchemaContext context = new SchemaContext();
        NodeList schemas;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Refusing DOCTYPE declarations makes any document that has one fail to parse, so no
            // external entities are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The wildcard namespace matches Schema elements under any CSDL namespace URI.
            schemas = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagNameNS("*", "Schema");
        } catch (Exception e) {
            throw new MetadataException("odata:metadata", "The service's $metadata is not CSDL: " + e.getMessage(), e);
        }
        for (int i = 0; i < schemas.getLength(); i++) {
            SchemaNamespace ns = new SchemaNamespace();
            ns.name = ((Element) schemas.item(i)).getAttribute("Namespace");
            for (Element t : children(schemas.item(i))) {
                EntityType type = new EntityType();
                type.name = t.getAttribute("Name");
                for (Element p : children(t)) {
                    if (p.getLocalName().equals("Property")) {
                        type.properties.put(p.getAttribute("Name"), p.getAttribute("Type"));
                    } else if (p.getLocalName().equals("NavigationProperty")) {
                        NavigationProperty n = new NavigationProperty();
                        n.name = p.getAttribute("Name");
                        n.isCollection = p.getAttribute("Type").startsWith("Collection(");
                        // For example Collection(NS.Order) yields NS.Order with isCollection true;
                        // a type without that wrapper is kept as it is.
                        n.qualifiedName = p.getAttribute("Type").replaceAll("^Collection\\((.*)\\)$", "$1");
                        type.navigationProperties.add(n);
                    } else if (p.getLocalName().equals("Key")) {
                        for (Element ref : children(p))
                            type.keys.add(ref.getAttribute("Name"));
                    }
                }
                // Every element child of a schema is read as a type, but only EntityType and
                // ComplexType children are stored; any other is parsed and dropped.
                if (t.getLocalName().equals("EntityType"))
                    ns.entityTypes.put(ns.name + "." + type.name, type);
                else if (t.getLocalName().equals("ComplexType"))
                    ns.complexTypes.put(ns.name + "." + type.name, type);
            }
            context.namespaces.add(ns);
        }
        return context;
    }

    /**
     * Only element children count, so text and comments between tags are skipped.
     */
    private static List<Element> children(Node parent) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                out.add((Element) n);
        return out;
    }
}
