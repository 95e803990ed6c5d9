/*
 * Static helpers for item attributes: keys snapshots a map's keys into an Enumeration, and
 * parseName turns an attribute name into a NameToken by first removing any '#' suffix, then
 * lower-casing if asked, then splitting off a prefix at the colon.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/** Static helpers shared by the item classes: key enumeration and attribute name parsing. */
public class ItemUtil {

    public static Enumeration keys(Map map) {
        // The keys are copied into a new list, so the enumeration is unaffected if the map changes
        // afterwards.
        return Collections.enumeration(new ArrayList(map.keySet()));
    }

    /**
     * Parses "[prefix:]name[#|#N|#c]"; returns null for an invalid name. A colon after an '@' does not
     * separate a prefix. When not case-sensitive, the parts are lower-cased.
     */
    public static NameToken parseName(String rawName, boolean caseSensitive) {
        if (rawName == null || rawName.length() == 0) {
            return null;
        }
        NameToken token = new NameToken();
        String base = rawName;
        // Only the last '#' ends the name: "a#b#3" gives base "a#b" with index 3.
        int hash = rawName.lastIndexOf('#');
        if (hash != -1) {
            base = rawName.substring(0, hash);
            String suffix = rawName.substring(hash + 1);
            if (suffix.length() == 0) {
                token.isIndexed = true;
            } else if (suffix.equalsIgnoreCase("c")) {
                token.isCount = true;
                token.isWildcard = true;
            } else {
                try {
                    token.index = Integer.parseInt(suffix);
                } catch (NumberFormatException e) {
                    return null;
                }
                // Indexes start at 1, so "#0" and negative numbers make the name invalid.
                if (token.index <= 0) {
                    return null;
                }
                token.isIndexed = true;
            }
        }
        if (base.length() == 0) {
            return null;
        }
        if (!caseSensitive) {
            base = base.toLowerCase();
        }
        int colon = base.indexOf(':');
        int at = base.indexOf('@');
        // "p:n" gives prefix "p" and name "n", but in "x@a:b" the '@' comes first, so the whole
        // base is the name.
        if (colon != -1 && (at == -1 || colon < at)) {
            token.prefix = base.substring(0, colon);
            token.name = base.substring(colon + 1);
        } else {
            token.name = base;
        }
        if (base.indexOf('*') != -1 || base.indexOf('?') != -1) {
            token.isWildcard = true;
        }
        token.attributeName = base;
        return token;
    }
}
