// Part of the stand-in for Exchange's EWS endpoint: DOM reading of requests and writing of SOAP replies.

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/** XML helpers of the EWS stand-in: parsing by local names, escaping, envelopes and faults. */
final class EwsXml {
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";

    /** A SOAP fault to answer with HTTP 500. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String text) {
            super(text);
            this.code = code;
        }

        static Fault schema(String detail) {
            return new Fault("ErrorSchemaValidation", "The request failed schema validation: " + detail);
        }
    }

    private EwsXml() {
    }

    static Document parse(String xml) throws Fault {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            return b.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw Fault.schema(String.valueOf(e.getMessage()));
        }
    }

    static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String name(Node n) {
        String local = n.getLocalName();
        if (local == null) {
            local = n.getNodeName();
            local = local.substring(local.indexOf(':') + 1);
        }
        return local;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        if (parent == null) {
            return out;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(name(n)))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static Element child(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static Element path(Element from, String... names) {
        Element e = from;
        for (String n : names) {
            e = child(e, n);
        }
        return e;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Writes a stored element and its sub-tree with the prefix t:. */
    static void write(Element e, StringBuilder out) {
        out.append("<t:").append(name(e));
        writeAttributes(e, out);
        if (!e.hasChildNodes()) {
            out.append("/>");
            return;
        }
        out.append('>');
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                write((Element) n, out);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                out.append(escape(n.getNodeValue()));
            }
        }
        out.append("</t:").append(name(e)).append('>');
    }

    static void writeAttributes(Element e, StringBuilder out) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            out.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue())).append('"');
        }
    }

    /**
     * Responses here carry only a body: there is no s:Header, whereas Exchange puts an
     * h:ServerVersionInfo header in its SOAP replies.
     */
    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body>" + body
            + "</s:Body></s:Envelope>";
    }

    /**
     * The fault holds only faultcode and faultstring; Exchange also adds a detail element with the
     * response code and message, which clients may read.
     */
    static String fault(Fault f) {
        return envelope("<s:Fault><faultcode xmlns:a=\"" + TYPES + "\">a:" + f.code + "</faultcode>"
            + "<faultstring xml:lang=\"en-US\">" + escape(f.getMessage()) + "</faultstring></s:Fault>");
    }

    /** Opening tag of an operation's response element with the m: and t: namespaces. */
    static String responseOpen(String op) {
        return "<m:" + op + "Response xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>";
    }

    static String responseClose(String op) {
        return "</m:ResponseMessages></m:" + op + "Response>";
    }

    /** An Error response message of the given operation, without the content that follows the code. */
    static String errorMessage(String op, String code, String text, String tail) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + escape(text)
            + "</m:MessageText><m:ResponseCode>" + code + "</m:ResponseCode><m:DescriptiveLinkKey>0"
            + "</m:DescriptiveLinkKey>" + tail + "</m:" + op + "ResponseMessage>";
    }
}
