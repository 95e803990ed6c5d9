package BelriVel;

import java.util.Comparator;

/** Orders "folderid|count" entries by their count. */
public class EntryComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        throw new UnsupportedOperationException("EntryComparator.compare: group E (spec section 1.7).");
    }
}
