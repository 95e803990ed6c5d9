// Part of the stand-in for Exchange's EWS endpoint: CreateItem, UpdateItem and DeleteItem on the in-memory mailbox.

import java.util.List;
import java.util.Locale;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The write operations of the stand-in: each change gives the item a new ChangeKey; unknown ids get ErrorItemNotFound. */
final class EwsItemWrites {
    private final EwsMailbox mailbox;

    private EwsItemWrites(EwsMailbox mailbox) {
        this.mailbox = mailbox;
    }

    static void register(EwsStub stub, EwsMailbox mailbox) {
        EwsItemWrites w = new EwsItemWrites(mailbox);
        stub.addHandler("CreateItem", w::createItem);
        stub.addHandler("UpdateItem", w::updateItem);
        stub.addHandler("DeleteItem", w::deleteItem);
    }

    private String createItem(Element op) throws EwsXml.Fault {
        Element target = EwsXml.child(EwsXml.child(op, "SavedItemFolderId"), null);
        // Without a SavedItemFolderId, items of every class land in drafts. MessageDisposition is
        // ignored, so nothing is ever sent, unlike Exchange, which sends the message for SendOnly
        // and SendAndSaveCopy.
        String folder = target == null ? "drafts" : target.getAttribute("Id").toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("CreateItem"));
        for (Element source : EwsXml.children(EwsXml.child(op, "Items"), null)) {
            if (!mailbox.hasFolder(folder)) {
                out.append(EwsXml.errorMessage("CreateItem", "ErrorFolderNotFound", "The specified folder could not be found in the store.", "<m:Items/>"));
                continue;
            }
            normalize(source);
            out.append(success("CreateItem", mailbox.create(folder, source)));
        }
        return out.append(EwsXml.responseClose("CreateItem")).toString();
    }

    private String updateItem(Element op) throws EwsXml.Fault {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("UpdateItem"));
        for (Element change : EwsXml.children(EwsXml.child(op, "ItemChanges"), "ItemChange")) {
            // ConflictResolution and the ItemId's ChangeKey are not checked, so a stale key never
            // gives ErrorIrresolvableConflict here as it can in Exchange.
            EwsMailbox.Item it = mailbox.find(EwsXml.child(change, "ItemId").getAttribute("Id"));
            if (it == null) {
                out.append(notFound("UpdateItem"));
                continue;
            }
            for (Element u : EwsXml.children(EwsXml.child(change, "Updates"), null)) {
                EwsMailbox.Prop prop = EwsRestriction.fieldProp(EwsXml.children(u, null).get(0));
                Element value = EwsXml.child(EwsXml.child(u, it.cls), prop.field.element);
                if (value != null) {
                    normalize(value);
                }
                update(it, prop, EwsXml.name(u), value);
            }
            mailbox.changed(it);
            out.append(success("UpdateItem", it));
        }
        return out.append(EwsXml.responseClose("UpdateItem")).toString();
    }

    // Sets, deletes or appends to a property: a whole element, or an indexed entry (or a sub-field of one).
    private void update(EwsMailbox.Item it, EwsMailbox.Prop prop, String kind, Element value) throws EwsXml.Fault {
        if (!kind.equals("DeleteItemField") && value == null) {
            throw EwsXml.Fault.schema(kind + " needs the item element with " + prop.field.element + ".");
        }
        List<Element> current = EwsXml.children(it.el, prop.field.element);
        if (prop.index == null) {
            if (kind.equals("AppendToItemField") && !current.isEmpty()) {
                for (Element c : EwsXml.children(value, null)) {
                    current.get(0).appendChild(mailbox.adopt(c));
                }
                return;
            }
            for (Element c : current) {
                it.el.removeChild(c);
            }
            if (!kind.equals("DeleteItemField")) {
                it.el.appendChild(mailbox.adopt(value));
            }
            return;
        }
        if (current.isEmpty() && value == null) {
            return;
        }
        Element container = current.isEmpty() ? (Element) it.el.appendChild(mailbox.adopt(value).cloneNode(false)) : current.get(0);
        Element entry = null;
        for (Element e : EwsXml.children(container, "Entry")) {
            if (prop.index.equalsIgnoreCase(e.getAttribute("Key"))) {
                entry = e;
            }
        }
        Element newEntry = value == null ? null : EwsXml.child(value, "Entry");
        if (prop.field.steps.length < 2 || entry == null) {
            if (entry != null) {
                container.removeChild(entry);
            }
            if (newEntry != null) {
                container.appendChild(mailbox.adopt(newEntry));
            }
            return;
        }
        for (Element c : EwsXml.children(entry, prop.field.steps[1])) {
            entry.removeChild(c);
        }
        if (newEntry != null && EwsXml.child(newEntry, prop.field.steps[1]) != null) {
            entry.appendChild(mailbox.adopt(EwsXml.child(newEntry, prop.field.steps[1])));
        }
    }

    private String deleteItem(Element op) {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("DeleteItem"));
        for (Element id : EwsXml.children(EwsXml.child(op, "ItemIds"), null)) {
            EwsMailbox.Item it = mailbox.find(id.getAttribute("Id"));
            // DeleteType is ignored and the item is removed outright. A generated occurrence is
            // never stored, so deleting one gives ErrorItemNotFound, where Exchange deletes that
            // occurrence.
            out.append(it == null || !mailbox.remove(it) ? notFound("DeleteItem")
                : "<m:DeleteItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:DeleteItemResponseMessage>");
        }
        return out.append(EwsXml.responseClose("DeleteItem")).toString();
    }

    private static String success(String op, EwsMailbox.Item it) {
        StringBuilder out = new StringBuilder("<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items><t:")
            .append(it.cls).append('>');
        EwsXml.write(EwsXml.child(it.el, "ItemId"), out);
        return out.append("</t:").append(it.cls).append("></m:Items></m:").append(op).append("ResponseMessage>").toString();
    }

    private static String notFound(String op) {
        return EwsXml.errorMessage(op, "ErrorItemNotFound", "The specified object was not found in the store.", "");
    }

    // Date-times with an offset are stored in UTC, as Exchange returns them.
    private static void normalize(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            String t = c.getNodeType() == Node.TEXT_NODE ? c.getNodeValue().trim() : "";
            if (t.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*")) {
                c.setNodeValue(EwsMailbox.format(EwsRestriction.instant(t)));
            }
            normalize(c);
        }
    }
}
