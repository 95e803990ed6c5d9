// Part of the stand-in for Exchange's EWS endpoint: Restriction and SortOrder evaluated on the stored items.

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/** Evaluates EWS restrictions and sort orders with the typing of the fields (instants, numbers, text ignoring case). */
final class EwsRestriction {
    /**
     * A date with no time part is accepted and read as midnight, whereas the xs:dateTime type that
     * Exchange validates EWS requests against requires a time.
     */
    private static final Pattern DATE = Pattern.compile(
        "(\\d{4}-\\d{2}-\\d{2})(?:T(\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?))?(Z|[+-]\\d{2}:?\\d{2})?");
    private static final Set<String> DATES = new HashSet<>(Arrays.asList("DateTimeReceived", "DateTimeSent",
        "DateTimeCreated", "Start", "End", "DueDate", "StartDate", "LastModifiedTime"));
    private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList("Size", "PercentComplete",
        "TotalCount", "ChildFolderCount", "UnreadCount"));
    private static final List<String> COMPARISONS = Arrays.asList("IsEqualTo", "IsNotEqualTo", "IsLessThan",
        "IsLessThanOrEqualTo", "IsGreaterThan", "IsGreaterThanOrEqualTo");

    private EwsRestriction() {
    }

    static Instant instant(String s) {
        Matcher m = DATE.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("The value '" + s + "' is not a valid dateTime.");
        }
        LocalTime time = m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.parse(m.group(2));
        String zone = m.group(3);
        return LocalDate.parse(m.group(1)).atTime(time)
            .toInstant(zone == null || zone.equals("Z") ? ZoneOffset.UTC : ZoneOffset.of(zone));
    }

    static int compare(String a, String b, EwsMailbox.Field f) {
        if (DATES.contains(f.element)) {
            return instant(a).compareTo(instant(b));
        }
        if (NUMBERS.contains(f.element)) {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        }
        return a.compareToIgnoreCase(b);
    }

    static List<EwsMailbox.Item> filter(List<EwsMailbox.Item> items, Element restriction) throws EwsXml.Fault {
        Element expr = EwsXml.child(restriction, null);
        if (expr == null) {
            throw EwsXml.Fault.schema("The element 'Restriction' has incomplete content.");
        }
        List<EwsMailbox.Item> out = new ArrayList<>();
        for (EwsMailbox.Item it : items) {
            if (matches(expr, it)) {
                out.add(it);
            }
        }
        return out;
    }

    static boolean matches(Element e, EwsMailbox.Item it) throws EwsXml.Fault {
        String n = EwsXml.name(e);
        switch (n) {
            case "And":
            case "Or":
                for (Element c : EwsXml.children(e, null)) {
                    if (matches(c, it) == n.equals("Or")) {
                        return n.equals("Or");
                    }
                }
                return n.equals("And");
            case "Not":
                Element inner = EwsXml.child(e, null);
                if (inner == null) {
                    throw EwsXml.Fault.schema("The element 'Not' has incomplete content.");
                }
                return !matches(inner, it);
            case "Exists":
                return !EwsMailbox.values(it, prop(e)).isEmpty();
            case "Contains":
                return contains(e, it);
            default:
                int op = COMPARISONS.indexOf(n);
                if (op < 0) {
                    throw EwsXml.Fault.schema("The element '" + n + "' is not a supported restriction.");
                }
                EwsMailbox.Prop p = prop(e);
                String constant = constant(EwsXml.child(e, "FieldURIOrConstant"));
                List<String> values = EwsMailbox.values(it, p);
                if (values.isEmpty()) {
                    return op == 1;
                }
                for (String v : values) {
                    int r = compare(v, constant, p.field);
                    boolean[] ok = {r == 0, r != 0, r < 0, r <= 0, r > 0, r >= 0};
                    if (ok[op]) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean contains(Element e, EwsMailbox.Item it) throws EwsXml.Fault {
        String mode = e.hasAttribute("ContainmentMode") ? e.getAttribute("ContainmentMode") : "FullString";
        String cmp = e.getAttribute("ContainmentComparison");
        boolean ignoreCase = cmp.contains("IgnoreCase") || cmp.contains("Loose");
        String c = constant(e);
        c = ignoreCase ? c.toLowerCase(Locale.ROOT) : c;
        for (String v : EwsMailbox.values(it, prop(e))) {
            v = ignoreCase ? v.toLowerCase(Locale.ROOT) : v;
            switch (mode) {
                case "FullString":
                // ExactPhrase is handled the same as FullString, so it matches only a value equal
                // to the whole constant, whereas Exchange matches ExactPhrase as a phrase
                // occurring within the value.
                case "ExactPhrase":
                    if (v.equals(c)) {
                        return true;
                    }
                    break;
                case "Prefixed":
                    if (v.startsWith(c)) {
                        return true;
                    }
                    break;
                case "Substring":
                    if (v.contains(c)) {
                        return true;
                    }
                    break;
                case "PrefixOnWords":
                    for (int i = 0; i < v.length(); i++) {
                        if ((i == 0 || !Character.isLetterOrDigit(v.charAt(i - 1))) && v.startsWith(c, i)) {
                            return true;
                        }
                    }
                    break;
                default:
                    throw EwsXml.Fault.schema("The value '" + mode + "' is not a valid ContainmentMode.");
            }
        }
        return false;
    }

    /** The property named by the FieldURI or IndexedFieldURI child of an element. */
    static EwsMailbox.Prop prop(Element e) throws EwsXml.Fault {
        for (Element c : EwsXml.children(e, null)) {
            if (fieldProp(c) != null) {
                return fieldProp(c);
            }
        }
        throw EwsXml.Fault.schema("The element '" + EwsXml.name(e) + "' needs a FieldURI or IndexedFieldURI.");
    }

    /** The property of a FieldURI or IndexedFieldURI element; null for other elements. */
    static EwsMailbox.Prop fieldProp(Element c) throws EwsXml.Fault {
        String n = EwsXml.name(c);
        if (!n.equals("FieldURI") && !n.equals("IndexedFieldURI")) {
            return null;
        }
        return new EwsMailbox.Prop(EwsMailbox.field(c.getAttribute("FieldURI")), n.equals("FieldURI") ? null : c.getAttribute("FieldIndex"));
    }

    private static String constant(Element parent) throws EwsXml.Fault {
        Element c = EwsXml.child(parent, "Constant");
        if (c == null || !c.hasAttribute("Value")) {
            throw EwsXml.Fault.schema("A comparison needs FieldURIOrConstant/Constant with a Value.");
        }
        return c.getAttribute("Value");
    }

    /** Sorts by the FieldOrder children of a SortOrder; missing values first when ascending; stable. */
    static void sort(List<EwsMailbox.Item> items, Element sortOrder) throws EwsXml.Fault {
        List<EwsMailbox.Prop> keys = new ArrayList<>();
        List<Boolean> descending = new ArrayList<>();
        for (Element fo : EwsXml.children(sortOrder, "FieldOrder")) {
            keys.add(prop(fo));
            descending.add("Descending".equalsIgnoreCase(fo.getAttribute("Order")));
        }
        sort(items, keys, descending);
    }

    static void sort(List<EwsMailbox.Item> items, List<EwsMailbox.Prop> keys, List<Boolean> descending) {
        items.sort((a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                List<String> va = EwsMailbox.values(a, keys.get(i));
                List<String> vb = EwsMailbox.values(b, keys.get(i));
                int r = va.isEmpty() ? (vb.isEmpty() ? 0 : -1)
                    : vb.isEmpty() ? 1 : compare(va.get(0), vb.get(0), keys.get(i).field);
                if (r != 0) {
                    return descending.get(i) ? -r : r;
                }
            }
            return 0;
        });
    }
}
