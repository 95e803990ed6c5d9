// Part of the stand-in for Exchange's EWS endpoint: SendItem, MoveItem, CreateAttachment, GetAttachment,
// DeleteAttachment, GetUserOofSettings, GetUserAvailability, GetRoomLists and GetRooms,
// over the mailbox and the directory of stubs/directory.txt (room lists, rooms, out-of-office settings, other mailboxes' calendars).

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.w3c.dom.Element;

/** The procedure operations of the EWS stand-in. */
final class EwsProcedures {
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private final EwsMailbox mailbox;
    private final String user;
    /** The directory's entries: kind, then fields. */
    private final List<String[]> entries = new ArrayList<>();

    private EwsProcedures(EwsMailbox mailbox, String user) {
        this.mailbox = mailbox;
        this.user = user;
    }

    /** Adds the handlers to the stand-in; the directory file is optional. */
    static void install(EwsStub stub, EwsMailbox mailbox, String user, Path directory) throws IOException {
        EwsProcedures p = new EwsProcedures(mailbox, user);
        if (Files.exists(directory)) {
            for (String line : Files.readAllLines(directory, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    p.entries.add(line.split("\\s*\\|\\s*", -1));
                }
            }
        }
        stub.addHandler("SendItem", p::sendItem);
        stub.addHandler("MoveItem", p::moveItem);
        stub.addHandler("CreateAttachment", p::createAttachment);
        stub.addHandler("GetAttachment", p::getAttachment);
        stub.addHandler("DeleteAttachment", p::deleteAttachment);
        stub.addHandler("GetUserOofSettingsRequest", p::getUserOofSettings);
        stub.addHandler("GetUserAvailabilityRequest", p::getUserAvailability);
        stub.addHandler("GetRoomLists", p::getRoomLists);
        stub.addHandler("GetRooms", p::getRooms);
    }

    private List<String[]> entries(String kind, String key) {
        List<String[]> out = new ArrayList<>();
        for (String[] e : entries) {
            if (e[0].equals(kind) && (key == null || e[1].equalsIgnoreCase(key))) {
                out.add(e);
            }
        }
        return out;
    }

    private static String ok(String op, String tail) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + tail
            + "</m:" + op + "ResponseMessage>";
    }

    private static String notFound(String op) {
        return EwsXml.errorMessage(op, "ErrorItemNotFound", "The specified object was not found in the store.", "");
    }

    /** The folder a (Distinguished)FolderId names, or null when the mailbox has none such. */
    private String folder(Element parent) throws EwsXml.Fault {
        Element id = EwsXml.child(parent, null);
        if (id == null) {
            throw EwsXml.Fault.schema("A folder id is missing.");
        }
        String folder = id.getAttribute("Id").toLowerCase(Locale.ROOT);
        return mailbox.hasFolder(folder) ? folder : null;
    }

    private String sendItem(Element op) throws EwsXml.Fault {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("SendItem"));
        boolean save = !"false".equalsIgnoreCase(op.getAttribute("SaveItemToFolder"));
        String to = EwsXml.child(op, "SavedItemFolderId") == null ? "sentitems" : folder(EwsXml.child(op, "SavedItemFolderId"));
        for (Element id : EwsXml.children(EwsXml.child(op, "ItemIds"), null)) {
            EwsMailbox.Item it = mailbox.find(id.getAttribute("Id"));
            if (it == null || to == null) {
                out.append(it == null ? notFound("SendItem") : EwsXml.errorMessage("SendItem", "ErrorFolderNotFound",
                    "The specified folder could not be found in the store.", ""));
                continue;
            }
            String now = EwsMailbox.format(Instant.now());
            for (String n : new String[] {"DateTimeSent", "DateTimeReceived"}) {
                set(it.el, n, now);
            }
            set(it.el, "IsRead", "true");
            attachmentIds(it);
            if (save) {
                mailbox.changed(mailbox.move(it, to));
            } else {
                mailbox.remove(it);
            }
            out.append(ok("SendItem", ""));
        }
        return out.append(EwsXml.responseClose("SendItem")).toString();
    }

    private String moveItem(Element op) throws EwsXml.Fault {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("MoveItem"));
        String to = folder(EwsXml.child(op, "ToFolderId"));
        for (Element id : EwsXml.children(EwsXml.child(op, "ItemIds"), null)) {
            EwsMailbox.Item it = mailbox.find(id.getAttribute("Id"));
            if (it == null || to == null) {
                out.append(it == null ? notFound("MoveItem") : EwsXml.errorMessage("MoveItem", "ErrorFolderNotFound",
                    "The specified folder could not be found in the store.", ""));
                continue;
            }
            it = mailbox.move(it, to);
            mailbox.changed(it);
            StringBuilder item = new StringBuilder("<m:Items><t:" + it.cls + ">");
            EwsXml.write(EwsXml.child(it.el, "ItemId"), item);
            out.append(ok("MoveItem", item.append("</t:").append(it.cls).append("></m:Items>").toString()));
        }
        return out.append(EwsXml.responseClose("MoveItem")).toString();
    }

    private static void set(Element parent, String name, String text) {
        Element e = EwsXml.child(parent, name);
        if (e == null) {
            e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
        }
        e.setTextContent(text);
    }

    /** The item's file attachments, each given an AttachmentId <itemId>:att<n> when it has none. */
    private static List<Element> attachmentIds(EwsMailbox.Item it) {
        List<Element> files = EwsXml.children(EwsXml.child(it.el, "Attachments"), "FileAttachment");
        int n = 0;
        for (Element f : files) {
            if (EwsXml.child(f, "AttachmentId") != null) {
                String id = EwsXml.child(f, "AttachmentId").getAttribute("Id");
                n = Math.max(n, Integer.parseInt(id.substring(id.lastIndexOf(":att") + 4)));
            }
        }
        for (Element f : files) {
            if (EwsXml.child(f, "AttachmentId") == null) {
                Element id = f.getOwnerDocument().createElement("AttachmentId");
                id.setAttribute("Id", it.id() + ":att" + (++n));
                f.insertBefore(id, f.getFirstChild());
                set(f, "Size", String.valueOf(Base64.getMimeDecoder().decode(EwsXml.text(EwsXml.child(f, "Content"))).length));
                // Any ContentType the client sent is overwritten by a guess from the file name,
                // and Size is recomputed from the content, whereas Exchange keeps the content type
                // given in the request.
                String type = URLConnection.guessContentTypeFromName(EwsXml.text(EwsXml.child(f, "Name")));
                set(f, "ContentType", type == null ? "application/octet-stream" : type);
                set(f, "LastModifiedTime", EwsMailbox.format(Instant.now()));
            }
        }
        set(it.el, "HasAttachments", String.valueOf(!files.isEmpty()));
        return files;
    }

    /** The stored attachment with that id, or null. */
    private Element attachment(String id) {
        EwsMailbox.Item it = id.contains(":att") ? mailbox.find(id.substring(0, id.lastIndexOf(":att"))) : null;
        for (Element f : it == null ? Collections.<Element>emptyList() : attachmentIds(it)) {
            if (EwsXml.child(f, "AttachmentId").getAttribute("Id").equals(id)) {
                return f;
            }
        }
        return null;
    }

    private String createAttachment(Element op) throws EwsXml.Fault {
        EwsMailbox.Item it = mailbox.find(EwsXml.child(op, "ParentItemId").getAttribute("Id"));
        if (it == null) {
            return EwsXml.responseOpen("CreateAttachment") + notFound("CreateAttachment") + EwsXml.responseClose("CreateAttachment");
        }
        Element holder = EwsXml.child(it.el, "Attachments");
        if (holder == null) {
            holder = (Element) it.el.appendChild(it.el.getOwnerDocument().createElement("Attachments"));
        }
        List<Element> added = new ArrayList<>();
        for (Element f : EwsXml.children(EwsXml.child(op, "Attachments"), "FileAttachment")) {
            added.add((Element) holder.appendChild(it.el.getOwnerDocument().importNode(f, true)));
        }
        attachmentIds(it);
        StringBuilder ids = new StringBuilder("<m:Attachments>");
        for (Element f : added) {
            // The returned AttachmentId has no RootItemChangeKey attribute, which Exchange
            // includes alongside RootItemId.
            ids.append("<t:FileAttachment><t:AttachmentId Id=\"").append(EwsXml.escape(EwsXml.child(f, "AttachmentId").getAttribute("Id")))
                .append("\" RootItemId=\"").append(EwsXml.escape(it.id())).append("\"/></t:FileAttachment>");
        }
        return EwsXml.responseOpen("CreateAttachment") + ok("CreateAttachment", ids.append("</m:Attachments>").toString())
            + EwsXml.responseClose("CreateAttachment");
    }

    private String getAttachment(Element op) {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("GetAttachment"));
        for (Element id : EwsXml.children(EwsXml.child(op, "AttachmentIds"), null)) {
            Element f = attachment(id.getAttribute("Id"));
            if (f == null) {
                out.append(notFound("GetAttachment"));
                continue;
            }
            StringBuilder file = new StringBuilder("<m:Attachments>");
            EwsXml.write(f, file);
            out.append(ok("GetAttachment", file.append("</m:Attachments>").toString()));
        }
        return out.append(EwsXml.responseClose("GetAttachment")).toString();
    }

    private String deleteAttachment(Element op) {
        StringBuilder out = new StringBuilder(EwsXml.responseOpen("DeleteAttachment"));
        for (Element id : EwsXml.children(EwsXml.child(op, "AttachmentIds"), null)) {
            Element f = attachment(id.getAttribute("Id"));
            if (f == null) {
                out.append(notFound("DeleteAttachment"));
                continue;
            }
            String root = id.getAttribute("Id").substring(0, id.getAttribute("Id").lastIndexOf(":att"));
            f.getParentNode().removeChild(f);
            attachmentIds(mailbox.find(root));
            // The RootItemId element has no RootItemChangeKey attribute, unlike Exchange, which
            // returns both the root item id and its new change key.
            out.append(ok("DeleteAttachment", "<m:RootItemId RootItemId=\"" + EwsXml.escape(root) + "\"/>"));
        }
        return out.append(EwsXml.responseClose("DeleteAttachment")).toString();
    }

    private String getUserOofSettings(Element op) {
        String address = EwsXml.text(EwsXml.path(op, "Mailbox", "Address"));
        List<String[]> oof = entries("oof", address);
        String open = "<m:GetUserOofSettingsResponse xmlns:m=\"" + EwsXml.MESSAGES + "\" xmlns:t=\"" + EwsXml.TYPES + "\">";
        if (oof.isEmpty() && !user.equalsIgnoreCase(address)) {
            return open + "<m:ResponseMessage ResponseClass=\"Error\"><m:MessageText>The SMTP address has no mailbox associated"
                + " with it.</m:MessageText><m:ResponseCode>ErrorNonExistentMailbox</m:ResponseCode></m:ResponseMessage>"
                + "</m:GetUserOofSettingsResponse>";
        }
        String[] e = oof.isEmpty() ? new String[] {"oof", address, "Disabled", "None", "", "", "", ""} : oof.get(0);
        // AllowExternalOof is fixed at All, whereas Exchange reports the organization's actual
        // setting.
        return open + "<m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage>"
            + "<t:OofSettings><t:OofState>" + e[2] + "</t:OofState><t:ExternalAudience>" + e[3] + "</t:ExternalAudience>"
            + "<t:Duration><t:StartTime>" + e[4] + "</t:StartTime><t:EndTime>" + e[5] + "</t:EndTime></t:Duration>"
            + "<t:InternalReply><t:Message>" + EwsXml.escape(e[6]) + "</t:Message></t:InternalReply>"
            + "<t:ExternalReply><t:Message>" + EwsXml.escape(e[7]) + "</t:Message></t:ExternalReply></t:OofSettings>"
            + "<m:AllowExternalOof>All</m:AllowExternalOof></m:GetUserOofSettingsResponse>";
    }

    /**
     * The busy times of each mailbox asked in the window: the user's from the calendar it stores (recurring items
     * expanded), another mailbox's from its calendar lines in the directory; times are given and returned in UTC.
     */
    private String getUserAvailability(Element op) {
        Element window = EwsXml.path(op, "FreeBusyViewOptions", "TimeWindow");
        // The request's TimeZone element and the RequestedView in FreeBusyViewOptions are ignored.
        // Times come back in UTC, and every view is Detailed with IsMeeting, IsException,
        // IsReminderSet and IsPrivate always false. Exchange instead converts to the given time
        // zone and honours the requested view.
        Instant from = EwsRestriction.instant(EwsXml.text(EwsXml.child(window, "StartTime")));
        Instant to = EwsRestriction.instant(EwsXml.text(EwsXml.child(window, "EndTime")));
        StringBuilder out = new StringBuilder("<m:GetUserAvailabilityResponse xmlns:m=\"" + EwsXml.MESSAGES + "\" xmlns:t=\""
            + EwsXml.TYPES + "\"><m:FreeBusyResponseArray>");
        for (Element data : EwsXml.children(EwsXml.child(op, "MailboxDataArray"), "MailboxData")) {
            String address = EwsXml.text(EwsXml.path(data, "Email", "Address"));
            List<String[]> events = new ArrayList<>();
            if (user.equalsIgnoreCase(address)) {
                for (EwsMailbox.Item it : mailbox.calendarView(mailbox.items(Collections.singletonList("calendar")), from, to)) {
                    String status = it.text("LegacyFreeBusyStatus");
                    events.add(new String[] {"", address, it.text("Start"), it.text("End"), status == null ? "Busy" : status,
                        it.text("Subject"), it.text("Location") == null ? "" : it.text("Location"), it.id(), it.text("IsRecurring")});
                }
            } else {
                for (String[] e : entries("calendar", address)) {
                    if (EwsRestriction.instant(e[2]).isBefore(to) && EwsRestriction.instant(e[3]).isAfter(from)) {
                        events.add(new String[] {"", address, e[2], e[3], e[4], e[5], e[6], address + ":" + e[2], "false"});
                    }
                }
            }
            if (events.isEmpty() && !user.equalsIgnoreCase(address) && entries("calendar", address).isEmpty()) {
                out.append("<m:FreeBusyResponse><m:ResponseMessage ResponseClass=\"Error\"><m:MessageText>No mailbox with such"
                    + " address.</m:MessageText><m:ResponseCode>ErrorMailRecipientNotFound</m:ResponseCode><m:MessageXml>"
                    + "<t:ExceptionType>Microsoft.Exchange.InfoWorker.Common.Availability.MailboxNotFoundException</t:ExceptionType>"
                    + "<t:ExceptionCode>5009</t:ExceptionCode><t:ExceptionMessage>Unable to resolve e-mail address "
                    + EwsXml.escape(address) + " to an Active Directory object.</t:ExceptionMessage></m:MessageXml>"
                    + "</m:ResponseMessage></m:FreeBusyResponse>");
                continue;
            }
            out.append("<m:FreeBusyResponse><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                + "</m:ResponseMessage><m:FreeBusyView><t:FreeBusyViewType>Detailed</t:FreeBusyViewType><t:CalendarEventArray>");
            for (String[] e : events) {
                out.append("<t:CalendarEvent><t:StartTime>").append(LOCAL.format(EwsRestriction.instant(e[2])))
                    .append("</t:StartTime><t:EndTime>").append(LOCAL.format(EwsRestriction.instant(e[3])))
                    .append("</t:EndTime><t:BusyType>").append(e[4]).append("</t:BusyType><t:CalendarEventDetails><t:ID>")
                    .append(EwsXml.escape(e[7])).append("</t:ID><t:Subject>").append(EwsXml.escape(e[5])).append("</t:Subject><t:Location>")
                    .append(EwsXml.escape(e[6])).append("</t:Location><t:IsMeeting>false</t:IsMeeting><t:IsRecurring>").append(e[8])
                    .append("</t:IsRecurring><t:IsException>false</t:IsException><t:IsReminderSet>false</t:IsReminderSet>"
                        + "<t:IsPrivate>false</t:IsPrivate></t:CalendarEventDetails></t:CalendarEvent>");
            }
            out.append("</t:CalendarEventArray></m:FreeBusyView></m:FreeBusyResponse>");
        }
        return out.append("</m:FreeBusyResponseArray></m:GetUserAvailabilityResponse>").toString();
    }

    private static String address(String name, String email, String type) {
        return "<t:Name>" + EwsXml.escape(name) + "</t:Name><t:EmailAddress>" + EwsXml.escape(email)
            + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType><t:MailboxType>" + type + "</t:MailboxType>";
    }

    private String getRoomLists(Element op) {
        StringBuilder out = new StringBuilder("<m:GetRoomListsResponse ResponseClass=\"Success\" xmlns:m=\"" + EwsXml.MESSAGES
            + "\" xmlns:t=\"" + EwsXml.TYPES + "\"><m:ResponseCode>NoError</m:ResponseCode><m:RoomLists>");
        for (String[] e : entries("roomlist", null)) {
            out.append("<t:Address>").append(address(e[1], e[2], "PublicDL")).append("</t:Address>");
        }
        return out.append("</m:RoomLists></m:GetRoomListsResponse>").toString();
    }

    private String getRooms(Element op) {
        String list = EwsXml.text(EwsXml.path(op, "RoomList", "EmailAddress"));
        String open = "<m:GetRoomsResponse ResponseClass=\"{0}\" xmlns:m=\"" + EwsXml.MESSAGES + "\" xmlns:t=\"" + EwsXml.TYPES + "\">";
        boolean known = false;
        for (String[] e : entries("roomlist", null)) {
            known |= e[2].equalsIgnoreCase(list);
        }
        if (!known) {
            return open.replace("{0}", "Error") + "<m:MessageText>No results were found.</m:MessageText><m:ResponseCode>"
                + "ErrorNameResolutionNoResults</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:GetRoomsResponse>";
        }
        StringBuilder out = new StringBuilder(open.replace("{0}", "Success") + "<m:ResponseCode>NoError</m:ResponseCode><m:Rooms>");
        for (String[] e : entries("room", list)) {
            out.append("<t:Room><t:Id>").append(address(e[2], e[3], "Mailbox")).append("</t:Id></t:Room>");
        }
        return out.append("</m:Rooms></m:GetRoomsResponse>").toString();
    }
}
