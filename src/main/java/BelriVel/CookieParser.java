package BelriVel;

import java.util.Vector;

/** The parts of a Set-Cookie header: the cookie's name and value first, then its attributes (Path, Secure, ...). */
public class CookieParser {
    private final String name;
    private final String value;

    private CookieParser(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Vector parse(String text) {
        Vector parts = new Vector();
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (part.trim().length() > 0)
                parts.add(eq < 0 ? new CookieParser(part.trim(), "") : new CookieParser(part.substring(0, eq).trim(), part.substring(eq + 1).trim()));
        }
        return parts;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The value of the attribute (not the cookie itself); empty when it is not there. */
    public static String getAttribute(Vector parts, String name) {
        for (int i = 1; i < parts.size(); i++)
            if (((CookieParser) parts.get(i)).name.equalsIgnoreCase(name))
                return ((CookieParser) parts.get(i)).value;
        return "";
    }

    public static boolean hasAttribute(Vector parts, String name) {
        for (int i = 1; i < parts.size(); i++)
            if (((CookieParser) parts.get(i)).name.equalsIgnoreCase(name))
                return true;
        return false;
    }
}
