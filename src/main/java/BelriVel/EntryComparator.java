/*
 * Sorts entries in ascending order by the number after the bar.
 */
package BelriVel;

import java.util.Comparator;

/** Orders "folderid|count" entries by their count. */
public class EntryComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        return Integer.compare(countOf(a), countOf(b));
    }

    /**
     * No bar counts as 0, so "x" precedes "b|3", which precedes "a|12".
     */
    private static int countOf(String entry) {
        int bar = entry.indexOf('|');
        return bar < 0 ? 0 : StringUtil.toInt(entry.substring(bar + 1).trim(), 0);
    }
}
