// Part of the stand-in for Exchange's EWS endpoint: FindFolder, GetFolder, CreateFolder, UpdateFolder and DeleteFolder.

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.w3c.dom.Element;

/**
 * The folder tree of the mailbox under root: its folders are the data file's folder blocks and those created since;
 * TotalCount, UnreadCount and ChildFolderCount are counted from the items and folders at each request.
 */
final class EwsFolders {
    private static final List<String> ORDER = Arrays.asList("ParentFolderId", "FolderClass", "DisplayName", "TotalCount",
        "ChildFolderCount", "UnreadCount");
    private final EwsMailbox mailbox;
    private int changes;

    private EwsFolders(EwsMailbox mailbox) {
        this.mailbox = mailbox;
    }

    static void register(EwsStub stub, EwsMailbox mailbox) {
        EwsFolders f = new EwsFolders(mailbox);
        stub.addHandler("FindFolder", f::findFolder);
        stub.addHandler("GetFolder", f::getFolder);
        stub.addHandler("CreateFolder", f::createFolder);
        stub.addHandler("UpdateFolder", f::updateFolder);
        stub.addHandler("DeleteFolder", f::deleteFolder);
    }

    private String findFolder(Element op) throws EwsXml.Fault {
        Set<String> props = shape(op);
        // Only Traversal="Deep" walks into subfolders here. Shallow and SoftDeleted both list the
        // live direct children, whereas Exchange answers SoftDeleted with the folders that were
        // soft-deleted.
        boolean deep = "Deep".equals(op.getAttribute("Traversal"));
        List<EwsMailbox.Item> found = new ArrayList<>();
        for (Element p : EwsXml.children(EwsXml.child(op, "ParentFolderIds"), null)) {
            String id = p.getAttribute("Id").toLowerCase(Locale.ROOT);
            if (!id.equals("root") && find(id) == null) {
                return EwsXml.responseOpen("FindFolder") + notFound("FindFolder") + EwsXml.responseClose("FindFolder");
            }
            collect(id, deep, found);
        }
        if (EwsXml.child(op, "Restriction") != null) {
            found = EwsRestriction.filter(found, EwsXml.child(op, "Restriction"));
        }
        if (EwsXml.child(op, "SortOrder") != null) {
            EwsRestriction.sort(found, EwsXml.child(op, "SortOrder"));
        }
        Element view = EwsXml.child(op, "IndexedPageFolderView");
        int total = found.size();
        int offset = view != null && view.hasAttribute("Offset") ? Integer.parseInt(view.getAttribute("Offset")) : 0;
        int max = view != null && view.hasAttribute("MaxEntriesReturned") ? Integer.parseInt(view.getAttribute("MaxEntriesReturned")) : total;
        found = found.subList(Math.min(offset, total), (int) Math.min((long) offset + max, total));
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("FindFolder"));
        out.append("<m:FindFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>")
            .append("<m:RootFolder IndexedPagingOffset=\"").append(offset + found.size()).append("\" TotalItemsInView=\"").append(total)
            .append("\" IncludesLastItemInRange=\"").append(offset + found.size() >= total).append("\"><t:Folders>");
        for (EwsMailbox.Item f : found) {
            write(f, props, out);
        }
        return out.append("</t:Folders></m:RootFolder></m:FindFolderResponseMessage>").append(EwsXml.responseClose("FindFolder")).toString();
    }

    private String getFolder(Element op) throws EwsXml.Fault {
        Set<String> props = shape(op);
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("GetFolder"));
        for (Element id : EwsXml.children(EwsXml.child(op, "FolderIds"), null)) {
            EwsMailbox.Item f = find(id.getAttribute("Id"));
            if (f == null) {
                out.append(notFound("GetFolder"));
                continue;
            }
            out.append("<m:GetFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Folders>");
            write(view(f), props, out);
            out.append("</m:Folders></m:GetFolderResponseMessage>");
        }
        return out.append(EwsXml.responseClose("GetFolder")).toString();
    }

    private String createFolder(Element op) throws EwsXml.Fault {
        Element parentId = EwsXml.child(EwsXml.child(op, "ParentFolderId"), null);
        String parent = parentId == null ? "" : parentId.getAttribute("Id").toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("CreateFolder"));
        for (Element source : EwsXml.children(EwsXml.child(op, "Folders"), null)) {
            String name = EwsXml.text(EwsXml.child(source, "DisplayName"));
            if (name == null || name.isEmpty()) {
                throw EwsXml.Fault.schema("The element '" + EwsXml.name(source) + "' needs a DisplayName.");
            }
            if (!parent.equals("root") && find(parent) == null) {
                out.append(notFound("CreateFolder"));
            } else if (named(parent, name) != null) {
                out.append(EwsXml.errorMessage("CreateFolder", "ErrorFolderExists", "A folder with the specified name already exists.", ""));
            } else {
                Element el = mailbox.adopt(source);
                Element id = el.getOwnerDocument().createElement("FolderId");
                // New folders get readable ids of the form fld-new-N, taken from the change
                // counter, where Exchange hands out opaque Base64 folder ids.
                id.setAttribute("Id", "fld-new-" + (changes + 1));
                el.insertBefore(id, el.getFirstChild());
                Element parentEl = (Element) el.appendChild(el.getOwnerDocument().createElement("ParentFolderId"));
                parentEl.setAttribute("Id", parent);
                EwsMailbox.Item f = new EwsMailbox.Item(EwsXml.name(source), parent, el);
                changed(f);
                mailbox.tree.add(f);
                mailbox.folders.add(id(f));
                out.append(success("CreateFolder", f));
            }
        }
        return out.append(EwsXml.responseClose("CreateFolder")).toString();
    }

    private String updateFolder(Element op) throws EwsXml.Fault {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("UpdateFolder"));
        for (Element change : EwsXml.children(EwsXml.child(op, "FolderChanges"), "FolderChange")) {
            EwsMailbox.Item f = find(EwsXml.child(change, "FolderId").getAttribute("Id"));
            if (f == null) {
                out.append(notFound("UpdateFolder"));
                continue;
            }
            for (Element u : EwsXml.children(EwsXml.child(change, "Updates"), null)) {
                String element = EwsRestriction.prop(u).field.element;
                for (Element old : EwsXml.children(f.el, element)) {
                    f.el.removeChild(old);
                }
                List<Element> parts = EwsXml.children(u, null);
                Element value = EwsXml.child(parts.get(parts.size() - 1), element);
                if (EwsXml.name(u).equals("SetFolderField") && value != null) {
                    f.el.appendChild(mailbox.adopt(value));
                }
            }
            changed(f);
            out.append(success("UpdateFolder", f));
        }
        return out.append(EwsXml.responseClose("UpdateFolder")).toString();
    }

    private String deleteFolder(Element op) {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("DeleteFolder"));
        for (Element id : EwsXml.children(EwsXml.child(op, "FolderIds"), null)) {
            EwsMailbox.Item f = find(id.getAttribute("Id"));
            if (f == null) {
                out.append(notFound("DeleteFolder"));
            } else if (EwsMailbox.FOLDERS.contains(id(f)) || id(f).equals("msgfolderroot")) {
                out.append(EwsXml.errorMessage("DeleteFolder", "ErrorDeleteDistinguishedFolder", "Distinguished folders cannot be deleted.", ""));
            } else {
                // The DeleteType attribute is ignored: the folder, its subfolders and their items
                // are dropped at once. Exchange instead moves the folder into Deleted Items for
                // MoveToDeletedItems and keeps it recoverable for SoftDelete.
                remove(f);
                out.append("<m:DeleteFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:DeleteFolderResponseMessage>");
            }
        }
        return out.append(EwsXml.responseClose("DeleteFolder")).toString();
    }

    // Removes the folder, its subfolders and their items.
    private void remove(EwsMailbox.Item f) {
        for (EwsMailbox.Item child : children(id(f))) {
            remove(child);
        }
        for (EwsMailbox.Item it : mailbox.items(Collections.singleton(id(f)))) {
            mailbox.remove(it);
        }
        mailbox.tree.remove(f);
        mailbox.folders.remove(id(f));
    }

    // The element names of the properties the FolderShape asks for; FolderId is always written.
    private static Set<String> shape(Element op) throws EwsXml.Fault {
        Element shape = EwsXml.child(op, "FolderShape");
        String base = EwsXml.text(EwsXml.child(shape, "BaseShape"));
        Set<String> props = new HashSet<>("AllProperties".equalsIgnoreCase(base) ? ORDER
            : "Default".equalsIgnoreCase(base) ? ORDER.subList(2, 6) : Collections.<String>emptyList());
        for (Element p : EwsXml.children(EwsXml.child(shape, "AdditionalProperties"), null)) {
            props.add(EwsRestriction.fieldProp(p).field.element);
        }
        return props;
    }

    private void collect(String parent, boolean deep, List<EwsMailbox.Item> out) {
        for (EwsMailbox.Item f : children(parent)) {
            out.add(view(f));
            if (deep) {
                collect(id(f), true, out);
            }
        }
    }

    private List<EwsMailbox.Item> children(String parent) {
        List<EwsMailbox.Item> out = new ArrayList<>();
        for (EwsMailbox.Item f : mailbox.tree) {
            if (f.folder.equalsIgnoreCase(parent)) {
                out.add(f);
            }
        }
        return out;
    }

    private EwsMailbox.Item find(String id) {
        for (EwsMailbox.Item f : mailbox.tree) {
            if (id(f).equalsIgnoreCase(id)) {
                return f;
            }
        }
        return null;
    }

    private EwsMailbox.Item named(String parent, String name) {
        for (EwsMailbox.Item f : children(parent)) {
            if (name.equalsIgnoreCase(f.text("DisplayName"))) {
                return f;
            }
        }
        return null;
    }

    // A copy of the folder with the counts of its items and subfolders.
    private EwsMailbox.Item view(EwsMailbox.Item f) {
        Element el = (Element) f.el.cloneNode(true);
        List<EwsMailbox.Item> items = mailbox.items(Collections.singleton(id(f)));
        long unread = items.stream().filter(it -> "false".equalsIgnoreCase(it.text("IsRead"))).count();
        long[] counts = {items.size(), children(id(f)).size(), unread};
        for (int i = 0; i < 3; i++) {
            el.appendChild(el.getOwnerDocument().createElement(ORDER.get(3 + i))).setTextContent(String.valueOf(counts[i]));
        }
        return new EwsMailbox.Item(f.cls, f.folder, el);
    }

    private static void write(EwsMailbox.Item f, Set<String> props, StringBuilder out) {
        out.append("<t:").append(f.cls).append('>');
        EwsXml.write(EwsXml.child(f.el, "FolderId"), out);
        for (String p : ORDER) {
            for (Element e : props.contains(p) ? EwsXml.children(f.el, p) : Collections.<Element>emptyList()) {
                EwsXml.write(e, out);
            }
        }
        out.append("</t:").append(f.cls).append('>');
    }

    private void changed(EwsMailbox.Item f) {
        EwsXml.child(f.el, "FolderId").setAttribute("ChangeKey", "CK-F" + (++changes));
    }

    private static String id(EwsMailbox.Item f) {
        return EwsXml.child(f.el, "FolderId").getAttribute("Id").toLowerCase(Locale.ROOT);
    }

    private static String success(String op, EwsMailbox.Item f) {
        StringBuilder out = new StringBuilder("<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:")
            .append(f.cls).append('>');
        EwsXml.write(EwsXml.child(f.el, "FolderId"), out);
        return out.append("</t:").append(f.cls).append("></m:Folders></m:").append(op).append("ResponseMessage>").toString();
    }

    private static String notFound(String op) {
        return EwsXml.errorMessage(op, "ErrorFolderNotFound", "The specified folder could not be found in the store.", "");
    }
}
