// Part of the stand-in for Exchange's EWS endpoint: the in-memory mailbox, its data file and its field URIs.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The stand-in's mailbox: items per distinguished folder, loaded from the plain data file. */
final class EwsMailbox {
    static final List<String> FOLDERS = java.util.Arrays.asList("inbox", "sentitems", "drafts", "deleteditems",
        "junkemail", "outbox", "calendar", "contacts", "tasks");

    /** Field URIs in schema order: uri, top-level element, path of the value under it. */
    private static final String[] FIELD_TABLE = {
        "item:ItemId ItemId @Id", "item:Subject Subject", "item:DateTimeReceived DateTimeReceived",
        "item:DateTimeSent DateTimeSent", "item:DateTimeCreated DateTimeCreated", "item:Size Size",
        "item:Importance Importance", "item:Sensitivity Sensitivity", "item:HasAttachments HasAttachments",
        "item:Categories Categories String", "item:Body Body", "item:Attachments Attachments FileAttachment/AttachmentId/@Id",
        "item:DisplayTo DisplayTo", "item:DisplayCc DisplayCc",
        "item:ParentFolderId ParentFolderId @Id", "item:LastModifiedTime LastModifiedTime",
        "message:From From Mailbox/EmailAddress", "message:Sender Sender Mailbox/EmailAddress",
        "message:ToRecipients ToRecipients Mailbox/EmailAddress", "message:CcRecipients CcRecipients Mailbox/EmailAddress",
        "message:IsRead IsRead", "message:InternetMessageId InternetMessageId", "calendar:Start Start",
        "calendar:End End", "calendar:Location Location", "calendar:Organizer Organizer Mailbox/EmailAddress",
        "calendar:IsAllDayEvent IsAllDayEvent", "calendar:IsRecurring IsRecurring",
        "calendar:CalendarItemType CalendarItemType", "calendar:LegacyFreeBusyStatus LegacyFreeBusyStatus",
        "calendar:RequiredAttendees RequiredAttendees Attendee/Mailbox/EmailAddress",
        "calendar:OptionalAttendees OptionalAttendees Attendee/Mailbox/EmailAddress",
        "calendar:ModifiedOccurrences ModifiedOccurrences Occurrence/ItemId/@Id",
        "calendar:Recurrence Recurrence", "contacts:DisplayName DisplayName", "contacts:GivenName GivenName",
        "contacts:Surname Surname", "contacts:CompanyName CompanyName", "contacts:JobTitle JobTitle",
        "contacts:EmailAddress EmailAddresses Entry", "contacts:PhoneNumber PhoneNumbers Entry",
        "contacts:PhysicalAddress:Street PhysicalAddresses Entry/Street",
        "contacts:PhysicalAddress:City PhysicalAddresses Entry/City",
        "contacts:PhysicalAddress:State PhysicalAddresses Entry/State",
        "contacts:PhysicalAddress:CountryOrRegion PhysicalAddresses Entry/CountryOrRegion",
        "contacts:PhysicalAddress:PostalCode PhysicalAddresses Entry/PostalCode", "task:Status Status",
        "task:DueDate DueDate", "task:StartDate StartDate", "task:PercentComplete PercentComplete",
        "task:IsComplete IsComplete", "folder:FolderId FolderId @Id", "folder:ParentFolderId ParentFolderId @Id",
        "folder:FolderClass FolderClass", "folder:DisplayName DisplayName", "folder:TotalCount TotalCount",
        "folder:ChildFolderCount ChildFolderCount", "folder:UnreadCount UnreadCount"};
    static final Map<String, Field> FIELDS = new LinkedHashMap<>();

    static {
        for (String row : FIELD_TABLE) {
            String[] p = row.split(" ");
            FIELDS.put(p[0].toLowerCase(Locale.ROOT), new Field(p[0], p[1], p.length > 2 ? p[2] : ""));
        }
    }

    /** A property of the schema. */
    static final class Field {
        final String uri;
        final String element;
        final String[] steps;

        Field(String uri, String element, String path) {
            this.uri = uri;
            this.element = element;
            this.steps = path.isEmpty() ? new String[0] : path.split("/");
        }

        boolean indexed() {
            return steps.length > 0 && steps[0].equals("Entry");
        }
    }

    /** A requested or compared property: a field and its FieldIndex (null when not indexed). */
    static final class Prop {
        final Field field;
        final String index;

        Prop(Field field, String index) {
            this.field = field;
            this.index = index;
        }
    }

    /** A stored (or generated) item: its class, folder and element tree. */
    static final class Item {
        final String cls;
        final String folder;
        final Element el;

        Item(String cls, String folder, Element el) {
            this.cls = cls;
            this.folder = folder;
            this.el = el;
        }

        String id() {
            return EwsXml.child(el, "ItemId").getAttribute("Id");
        }

        String text(String name) {
            return EwsXml.text(EwsXml.child(el, name));
        }
    }

    private final Document doc = EwsXml.newDocument();
    private final List<Item> items = new ArrayList<>();
    /** The folders of the data file's [*Folder parent] blocks, as items whose folder is their parent; EwsFolders serves them. */
    final List<Item> tree = new ArrayList<>();
    final Set<String> folders = new LinkedHashSet<>(FOLDERS);
    private int changes;

    static EwsMailbox load(Path file) throws IOException {
        EwsMailbox box = new EwsMailbox();
        List<String[]> block = null;
        String head = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.trim().isEmpty()) {
                if (head != null) {
                    box.add(head, block);
                }
                head = null;
            } else if (line.startsWith("[")) {
                if (head != null) {
                    box.add(head, block);
                }
                head = line.substring(1, line.indexOf(']')).trim();
                block = new ArrayList<>();
            } else if (line.startsWith("  ") && block != null && !block.isEmpty()) {
                String[] last = block.get(block.size() - 1);
                last[1] = last[1] + "\n" + line.substring(2);
            } else if (head != null) {
                int c = line.indexOf(':');
                block.add(new String[] {line.substring(0, c).trim(), line.substring(c + 1).trim()});
            } else {
                throw new IOException("Line outside an item block: " + line);
            }
        }
        if (head != null) {
            box.add(head, block);
        }
        return box;
    }

    private void add(String head, List<String[]> lines) {
        String[] h = head.split("\\s+");
        String folder = h[1].toLowerCase(Locale.ROOT);
        Element el = doc.createElement(h[0]);
        Element itemId = doc.createElement(h[0].endsWith("Folder") ? "FolderId" : "ItemId");
        el.appendChild(itemId);
        itemId.setAttribute("ChangeKey", "CK-" + (items.size() + tree.size() + 1));
        for (String[] l : lines) {
            set(el, l[0].equals("Id") ? itemId.getTagName() + "@Id" : l[0], l[1]);
        }
        if (EwsXml.child(el, "ParentFolderId") == null) {
            set(el, "ParentFolderId@Id", folder);
        }
        Item it = new Item(h[0], folder, el);
        // Size here is only the UTF-8 byte length of Subject plus Body, while Exchange reports the
        // size of the whole item with its headers and other properties, which is larger.
        if (it.text("Size") == null && (it.text("Subject") != null || it.text("Body") != null)) {
            String s = (it.text("Subject") == null ? "" : it.text("Subject")) + (it.text("Body") == null ? "" : it.text("Body"));
            set(el, "Size", String.valueOf(s.getBytes(StandardCharsets.UTF_8).length));
        }
        if (it.text("DateTimeReceived") != null) {
            for (String n : new String[] {"DateTimeSent", "DateTimeCreated"}) {
                if (it.text(n) == null) {
                    set(el, n, it.text("DateTimeReceived"));
                }
            }
        }
        if (h[0].equals("CalendarItem")) {
            if (it.text("CalendarItemType") == null) {
                set(el, "CalendarItemType", "Single");
            }
            if (it.text("IsRecurring") == null) {
                set(el, "IsRecurring", "false");
            }
        }
        folders.add(folder);
        if (h[0].endsWith("Folder")) {
            folders.add(itemId.getAttribute("Id").toLowerCase(Locale.ROOT));
            tree.add(it);
        } else {
            items.add(it);
        }
    }

    /** Sets the value at a data-file path (`a/b[2]/c@Attr`), creating the elements it names. */
    private void set(Element item, String path, String value) {
        int at = path.indexOf('@');
        String elPath = at < 0 ? path : path.substring(0, at);
        Element e = item;
        for (String step : elPath.isEmpty() ? new String[0] : elPath.split("/")) {
            int b = step.indexOf('[');
            String name = b < 0 ? step : step.substring(0, b);
            int n = b < 0 ? 1 : Integer.parseInt(step.substring(b + 1, step.indexOf(']')));
            List<Element> kids = EwsXml.children(e, name);
            while (kids.size() < n) {
                kids.add((Element) e.appendChild(doc.createElement(name)));
            }
            e = kids.get(n - 1);
        }
        if (at >= 0) {
            e.setAttribute(path.substring(at + 1), value);
        } else {
            e.setTextContent(value);
        }
    }

    /** Stores a copy of a request's item in the folder with a new ItemId, and the values Exchange sets itself. */
    Item create(String folder, Element source) {
        Element el = adopt(source);
        Item it = new Item(EwsXml.name(source), folder, el);
        el.insertBefore(doc.createElement("ItemId"), el.getFirstChild());
        // Ids and ChangeKeys are built from readable patterns and counters, where Exchange returns
        // opaque Base64 values.
        EwsXml.child(el, "ItemId").setAttribute("Id", "AAMk-" + folder + "-new-" + (changes + 1));
        String now = format(Instant.now());
        set(el, "ParentFolderId@Id", folder);
        set(el, "DateTimeCreated", now);
        set(el, "DateTimeReceived", now);
        if (it.cls.equals("CalendarItem")) {
            set(el, "CalendarItemType", "Single");
            set(el, "IsRecurring", "false");
        }
        changed(it);
        items.add(it);
        return it;
    }

    /** Gives the item a new ChangeKey, as every change does. */
    void changed(Item it) {
        EwsXml.child(it.el, "ItemId").setAttribute("ChangeKey", "CK-" + (1000 + ++changes));
    }

    boolean remove(Item it) {
        return items.remove(it);
    }

    Element adopt(Element e) {
        return (Element) doc.importNode(e, true);
    }

    static Field field(String uri) throws EwsXml.Fault {
        Field f = uri == null ? null : FIELDS.get(uri.toLowerCase(Locale.ROOT));
        if (f == null) {
            throw new EwsXml.Fault("ErrorInvalidPropertyRequest", "The property " + uri + " is not valid for this object type.");
        }
        return f;
    }

    boolean hasFolder(String id) {
        return folders.contains(id.toLowerCase(Locale.ROOT));
    }

    List<Item> items(Collection<String> folderIds) {
        List<Item> out = new ArrayList<>();
        for (Item it : items) {
            if (folderIds.contains(it.folder)) {
                out.add(it);
            }
        }
        return out;
    }

    /** The item with this id: stored, a modified occurrence, or a generated `<masterId>_<yyyyMMdd>` instance. */
    Item find(String id) {
        for (Item it : items) {
            if (it.id().equals(id)) {
                return it;
            }
        }
        for (Item it : items) {
            if (id.startsWith(it.id() + "_") || hasOccurrence(it, id)) {
                for (Item occ : instances(it)) {
                    if (occ.id().equals(id)) {
                        return occ;
                    }
                }
            }
        }
        return null;
    }

    /** Moves a stored item to another folder, where it is stored from then on. */
    Item move(Item it, String folder) {
        Item moved = new Item(it.cls, folder.toLowerCase(Locale.ROOT), it.el);
        set(it.el, "ParentFolderId@Id", moved.folder);
        items.set(items.indexOf(it), moved);
        folders.add(moved.folder);
        return moved;
    }

    private static boolean hasOccurrence(Item master, String id) {
        for (Element o : EwsXml.children(EwsXml.child(master.el, "ModifiedOccurrences"), "Occurrence")) {
            if (id.equals(EwsXml.child(o, "ItemId").getAttribute("Id"))) {
                return true;
            }
        }
        return false;
    }

    /** Items overlapping [from, to): singles as stored, recurring masters expanded into their instances. */
    List<Item> calendarView(List<Item> source, Instant from, Instant to) {
        List<Item> out = new ArrayList<>();
        for (Item it : source) {
            List<Item> expanded = "RecurringMaster".equalsIgnoreCase(it.text("CalendarItemType"))
                ? instances(it) : java.util.Collections.singletonList(it);
            for (Item x : expanded) {
                if (x.text("Start") != null && x.text("End") != null
                    && EwsRestriction.instant(x.text("Start")).isBefore(to)
                    && EwsRestriction.instant(x.text("End")).isAfter(from)) {
                    out.add(x);
                }
            }
        }
        return out;
    }

    /** The instances of a recurring master (Daily/Weekly patterns; Numbered/EndDate/NoEnd ranges, at most 1000). */
    List<Item> instances(Item master) {
        List<Item> out = new ArrayList<>();
        Element pattern = null;
        Element range = null;
        for (Element c : EwsXml.children(EwsXml.child(master.el, "Recurrence"), null)) {
            if (EwsXml.name(c).matches("NumberedRecurrence|EndDateRecurrence|NoEndRecurrence")) {
                range = c;
            } else {
                pattern = c;
            }
        }
        if (pattern == null || range == null) {
            return out;
        }
        boolean weekly = EwsXml.name(pattern).equals("WeeklyRecurrence");
        // Only Daily and Weekly patterns are expanded; monthly and yearly patterns yield no
        // instances here, although Exchange expands them too.
        if (!weekly && !EwsXml.name(pattern).equals("DailyRecurrence")) {
            return out;
        }
        Instant start = EwsRestriction.instant(master.text("Start"));
        Duration length = Duration.between(start, EwsRestriction.instant(master.text("End")));
        // Start times and dates are taken in UTC, so instances keep the same UTC time across
        // daylight-saving changes. Exchange expands a series in its own time zone, which keeps the
        // local wall-clock time instead.
        LocalTime time = start.atOffset(ZoneOffset.UTC).toLocalTime();
        LocalDate day = LocalDate.parse(EwsXml.text(EwsXml.child(range, "StartDate")).substring(0, 10));
        String endText = EwsXml.text(EwsXml.child(range, "EndDate"));
        LocalDate last = endText == null ? null : LocalDate.parse(endText.substring(0, 10));
        String count = EwsXml.text(EwsXml.child(range, "NumberOfOccurrences"));
        int max = Math.min(1000, count == null ? 1000 : Integer.parseInt(count));
        String iv = EwsXml.text(EwsXml.child(pattern, "Interval"));
        int interval = Math.max(1, iv == null ? 1 : Integer.parseInt(iv));
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        String dow = EwsXml.text(EwsXml.child(pattern, "DaysOfWeek"));
        for (String d : dow == null ? new String[0] : dow.trim().split("[\\s,]+")) {
            if (!d.isEmpty()) {
                days.add(DayOfWeek.valueOf(d.toUpperCase(Locale.ROOT)));
            }
        }
        if (days.isEmpty()) {
            days.add(day.getDayOfWeek());
        }
        // Weeks are counted from Sunday for the Interval test. The pattern's FirstDayOfWeek, which
        // Exchange honours, is not read.
        LocalDate firstWeek = day.minusDays(day.getDayOfWeek().getValue() % 7);
        // DeletedOccurrences is never consulted, so an occurrence deleted from the series is still
        // generated, while Exchange leaves it out.
        for (int guard = 0; out.size() < max && (last == null || !day.isAfter(last)) && guard < 100000; guard++) {
            LocalDate week = day.minusDays(day.getDayOfWeek().getValue() % 7);
            if (!weekly || (days.contains(day.getDayOfWeek()) && ChronoUnit.WEEKS.between(firstWeek, week) % interval == 0)) {
                out.add(instance(master, day.atTime(time).toInstant(ZoneOffset.UTC), length));
            }
            day = day.plusDays(weekly ? 1 : interval);
        }
        return out;
    }

    private Item instance(Item master, Instant original, Duration length) {
        Element mod = null;
        for (Element o : EwsXml.children(EwsXml.child(master.el, "ModifiedOccurrences"), "Occurrence")) {
            if (EwsRestriction.instant(EwsXml.text(EwsXml.child(o, "OriginalStart"))).equals(original)) {
                mod = o;
            }
        }
        Element el = (Element) master.el.cloneNode(true);
        for (String n : new String[] {"Recurrence", "ModifiedOccurrences"}) {
            for (Element c : EwsXml.children(el, n)) {
                el.removeChild(c);
            }
        }
        String day = DateTimeFormatter.BASIC_ISO_DATE.format(original.atOffset(ZoneOffset.UTC).toLocalDate());
        // Unmodified instances get the id masterId_yyyyMMdd, which find() parses back. Exchange
        // gives occurrences opaque ids of their own.
        EwsXml.child(el, "ItemId").setAttribute("Id", mod == null ? master.id() + "_" + day
            : EwsXml.child(mod, "ItemId").getAttribute("Id"));
        set(el, "Start", mod == null ? format(original) : EwsXml.text(EwsXml.child(mod, "Start")));
        set(el, "End", mod == null ? format(original.plus(length)) : EwsXml.text(EwsXml.child(mod, "End")));
        set(el, "CalendarItemType", mod == null ? "Occurrence" : "Exception");
        set(el, "IsRecurring", "true");
        return new Item(master.cls, master.folder, el);
    }

    static String format(Instant i) {
        return DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * Writes an item: ItemId, then the requested properties in schema order. For GetItem ({@code bodyType} not null)
     * also Body, ModifiedOccurrences, Recurrence and, when asked, MimeContent.
     */
    static void writeItem(Item it, List<Prop> props, String bodyType, boolean mime, StringBuilder out) {
        out.append("<t:").append(it.cls).append('>');
        if (mime) {
            out.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(mime(it)).append("</t:MimeContent>");
        }
        EwsXml.write(EwsXml.child(it.el, "ItemId"), out);
        Set<String> done = new LinkedHashSet<>();
        done.add("ItemId");
        for (Field f : FIELDS.values()) {
            List<Prop> asked = new ArrayList<>();
            for (Prop p : props) {
                if (p.field.element.equals(f.element)) {
                    asked.add(p);
                }
            }
            boolean always = bodyType != null && f.element.matches("Body|ModifiedOccurrences|Recurrence");
            if (!done.add(f.element) || (asked.isEmpty() && !always)) {
                continue;
            }
            List<Element> els = EwsXml.children(it.el, f.element);
            if (f.element.equals("Body")) {
                writeBody(els.isEmpty() ? null : els.get(0), bodyType, out);
            } else if (f.indexed() && !els.isEmpty()) {
                writeIndexed(els.get(0), asked, out);
            } else {
                for (Element e : els) {
                    EwsXml.write(e, out);
                }
            }
        }
        out.append("</t:").append(it.cls).append('>');
    }

    private static void writeBody(Element body, String asked, StringBuilder out) {
        String stored = body == null || !body.hasAttribute("BodyType") ? "Text" : body.getAttribute("BodyType");
        String text = body == null ? "" : body.getTextContent();
        // A Text body asked for as HTML is still returned as Text, whereas Exchange converts it to
        // HTML. Only HTML to Text is converted, by crude tag stripping.
        boolean html = stored.equalsIgnoreCase("HTML") && !"Text".equalsIgnoreCase(asked);
        out.append("<t:Body BodyType=\"").append(html ? "HTML" : "Text").append("\">")
            .append(EwsXml.escape(html ? text : plain(text))).append("</t:Body>");
    }

    static String plain(String html) {
        return html.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    /** Writes an indexed container (EmailAddresses…) with only the entries, and sub-fields, asked for. */
    private static void writeIndexed(Element container, List<Prop> asked, StringBuilder out) {
        Map<String, Set<String>> keys = new LinkedHashMap<>();
        for (Prop p : asked) {
            if (p.index == null) {
                EwsXml.write(container, out);
                return;
            }
            Set<String> subs = keys.computeIfAbsent(p.index.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>());
            if (p.field.steps.length > 1) {
                subs.add(p.field.steps[1]);
            }
        }
        out.append("<t:").append(EwsXml.name(container)).append('>');
        for (Element entry : EwsXml.children(container, "Entry")) {
            Set<String> subs = keys.get(entry.getAttribute("Key").toLowerCase(Locale.ROOT));
            if (subs == null) {
                continue;
            }
            if (subs.isEmpty()) {
                EwsXml.write(entry, out);
                continue;
            }
            out.append("<t:Entry");
            EwsXml.writeAttributes(entry, out);
            out.append('>');
            for (Element c : EwsXml.children(entry, null)) {
                if (subs.contains(EwsXml.name(c))) {
                    EwsXml.write(c, out);
                }
            }
            out.append("</t:Entry>");
        }
        out.append("</t:").append(EwsXml.name(container)).append('>');
    }

    /** Base64 of a small RFC 822 rendering of the item. */
    private static String mime(Item it) {
        String to = String.join(", ", values(it, new Prop(FIELDS.get("message:torecipients"), null)));
        String from = String.join(", ", values(it, new Prop(FIELDS.get("message:from"), null)));
        String date = it.text("DateTimeSent") != null ? it.text("DateTimeSent") : it.text("DateTimeCreated");
        Element body = EwsXml.child(it.el, "Body");
        // The MIME is only a text/plain part with four headers, and Date carries the ISO 8601 text
        // rather than the RFC 5322 date form. Exchange returns the item's full MIME, with every
        // header and any HTML part.
        String text = "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + (it.text("Subject") == null ? "" : it.text("Subject"))
            + "\r\nDate: " + (date == null ? "" : date) + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
            + (body == null ? "" : plain(body.getTextContent())) + "\r\n";
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The texts of a property on an item (several for multi-valued properties; none when absent). */
    static List<String> values(Item it, Prop p) {
        List<Element> cur = EwsXml.children(it.el, p.field.element);
        for (String step : p.field.steps) {
            if (step.startsWith("@")) {
                List<String> out = new ArrayList<>();
                for (Element e : cur) {
                    if (e.hasAttribute(step.substring(1))) {
                        out.add(e.getAttribute(step.substring(1)));
                    }
                }
                return out;
            }
            List<Element> next = new ArrayList<>();
            for (Element e : cur) {
                for (Element c : EwsXml.children(e, step)) {
                    if (!step.equals("Entry") || p.index == null || p.index.equalsIgnoreCase(c.getAttribute("Key"))) {
                        next.add(c);
                    }
                }
            }
            cur = next;
        }
        List<String> out = new ArrayList<>();
        for (Element e : cur) {
            if (!e.getTextContent().trim().isEmpty()) {
                out.add(e.getTextContent().trim());
            }
        }
        return out;
    }
}
