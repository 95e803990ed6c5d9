package BelriVel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The statement of an updategram (AllowUpdategrams=true): XML whose sync elements each hold a before and an after,
 * their child elements rows named as their table with the columns as attributes. The rows are paired by position:
 * a row only before is deleted where its columns match, a row only after is inserted, and a row in both is updated
 * to the after's values where the before's match. The count is that of the rows written.
 */
public class UpdategramStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The DOCTYPE declaration is refused, so the XML cannot declare entities or pull in an
        // external DTD; such input fails the parse.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // "*" matches sync elements in any namespace or none, at any depth of the document.
        NodeList syncs = factory.newDocumentBuilder().parse(new InputSource(new StringReader(query.getSql()))).getElementsByTagNameNS("*", "sync");
        int count = 0;
        for (int i = 0; i < syncs.getLength(); i++) {
            // Rows are the element children of every before (or after) child of this sync, taken
            // in document order; text and comments between them are not counted.
            List<Element> before = rows((Element) syncs.item(i), "before"), after = rows((Element) syncs.item(i), "after");
            for (int r = 0; r < Math.max(before.size(), after.size()); r++) {
                // Past the end of the shorter list one side is null: a null after gives a DELETE,
                // a null before an INSERT.
                Element b = r < before.size() ? before.get(r) : null, a = r < after.size() ? after.get(r) : null;
                // The table comes from the after row when there is one, so in an update the before
                // row's element name is not used.
                String table = "[" + (a != null ? a : b).getLocalName() + "]";
                String sql = a == null ? "DELETE FROM " + table + " WHERE " + columns(b, "[%1$s] = %2$s", " AND ")
                        : b == null ? "INSERT INTO " + table + " (" + columns(a, "[%1$s]", ", ") + ") VALUES (" + columns(a, "%2$s", ", ") + ")"
                        : "UPDATE " + table + " SET " + columns(a, "[%1$s] = %2$s", ", ") + " WHERE " + columns(b, "[%1$s] = %2$s", " AND ");
                // A negative update count, meaning none was reported, adds nothing. Each row runs
                // as its own statement, so a failing row throws after the rows before it have run.
                count += Math.max(0, connection.createHandle().createStatement(connection, 1, sql).execute().getUpdateCount());
            }
        }
        return Plan.ofCount(count);
    }

    // The row elements of the sync's children of that name.
    private static List<Element> rows(Element sync, String name) {
        List<Element> rows = new ArrayList<Element>();
        for (Node part = sync.getFirstChild(); part != null; part = part.getNextSibling())
            if (part instanceof Element && name.equals(part.getLocalName()))
                for (Node row = part.getFirstChild(); row != null; row = row.getNextSibling())
                    if (row instanceof Element)
                        rows.add((Element) row);
        return rows;
    }

    // The attributes of a row without a namespace, each in the form (%1$s its name, %2$s its value as SQL), joined by
    // the separator.
    private static String columns(Element row, String form, String separator) {
        // Example: for a row with the attribute a="x'y", the form "[%1$s] = %2$s" gives "[a] =
        // 'x''y'", with the quote doubled.
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < row.getAttributes().getLength(); i++) {
            Node attr = row.getAttributes().item(i);
            // Under the namespace-aware parser, xmlns declarations carry a namespace, so they are
            // skipped along with prefixed attributes.
            if (attr.getNamespaceURI() == null)
                sql.append(sql.length() > 0 ? separator : "").append(String.format(form, attr.getLocalName(), "'" + attr.getNodeValue().replace("'", "''") + "'"));
        }
        return sql.toString();
    }
}
