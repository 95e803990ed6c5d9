/*
 * Maps HPACK indexes to header fields: 1 to 61 come from the fixed list, higher ones from the
 * dynamic list, where 62 is the newest entry. Each add inserts at the front and trims by size, so
 * older dynamic entries move up one index per add.
 */
package BelriVel;

import java.util.Vector;

/** The HPACK header table: the 61 static entries, then the dynamic entries, newest first (RFC 7541, 2.3). */
class HeaderTable {
    /**
     * Each entry is "name value" split at its first space; entries with an empty value end in a
     * space.
     */
    private static final String[] STATIC = (":authority |:method GET|:method POST|:path /|:path /index.html|:scheme http|"
            + ":scheme https|:status 200|:status 204|:status 206|:status 304|:status 400|:status 404|:status 500|accept-charset |"
            + "accept-encoding gzip, deflate|accept-language |accept-ranges |accept |access-control-allow-origin |age |allow |"
            + "authorization |cache-control |content-disposition |content-encoding |content-language |content-length |"
            + "content-location |content-range |content-type |cookie |date |etag |expect |expires |from |host |if-match |"
            + "if-modified-since |if-none-match |if-range |if-unmodified-since |last-modified |link |location |max-forwards |"
            + "proxy-authenticate |proxy-authorization |range |referer |refresh |retry-after |server |set-cookie |"
            + "strict-transport-security |transfer-encoding |user-agent |vary |via |www-authenticate ").split("\\|");
    private Vector dynamic = new Vector();
    private int maxSize = 4096;

    public HeaderField get(int index) {
        if (index > STATIC.length)
            return (HeaderField) dynamic.get(index - STATIC.length - 1);
        // For ":authority " the space is last, so the value is the empty string; "accept-encoding
        // gzip, deflate" yields value "gzip, deflate" since only the first space splits.
        int space = STATIC[index - 1].indexOf(' ');
        return new HeaderField(STATIC[index - 1].substring(0, space), STATIC[index - 1].substring(space + 1));
    }

    /** The index of the field, or -1. */
    public int indexOf(HeaderField field) {
        // Static indexes are tried first, so a field present in both parts returns its static
        // index.
        for (int i = 1; i <= STATIC.length + dynamic.size(); i++)
            if (get(i).equals(field))
                return i;
        return -1;
    }

    /** The index of a field of this name, or -1. */
    public int indexOfName(String name) {
        for (int i = 1; i <= STATIC.length + dynamic.size(); i++)
            if (get(i).getName().equals(name))
                return i;
        return -1;
    }

    public void add(String name, String value) {
        dynamic.add(0, new HeaderField(name, value));
        setMaxSize(maxSize);
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** Sets the size limit, evicting the oldest entries past it. */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        // Each entry counts its name and value lengths plus 32, summed from newest to oldest; with
        // maxSize 100 and three 40-byte entries the sums run 40, 80, 120, so the list is cut to
        // the two newest.
        int size = 0;
        for (int i = 0; i < dynamic.size(); i++) {
            HeaderField f = (HeaderField) dynamic.get(i);
            size += f.getName().length() + f.getValue().length() + 32;
            if (size > maxSize) {
                dynamic.setSize(i);
                break;
            }
        }
    }
}
