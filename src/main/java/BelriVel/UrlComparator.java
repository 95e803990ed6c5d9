package BelriVel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Compares a recorded URL with a sent one: the part before '?' as it is, the query parameters in any order, leaving
 * out those to skip.
 */
public class UrlComparator {
    private String[] skipParameters = new String[0];

    public void setSkipParameters(String[] names) {
        skipParameters = names;
    }

    public boolean compare(String expected, String actual, StringBuilder error) {
        String[] e = (expected.contains("?") ? expected : expected + "?").split("\\?", 2);
        String[] a = (actual.contains("?") ? actual : actual + "?").split("\\?", 2);
        if (e[0].equals(a[0]) && parameters(e[1]).equals(parameters(a[1])))
            return true;
        error.append("The URL does not match. Expected: [" + expected + "], actual: [" + actual + "]");
        return false;
    }

    private ArrayList<String> parameters(String query) {
        ArrayList<String> list = new ArrayList<String>();
        for (String p : StringUtil.split(query, false, "&"))
            if (p.length() > 0 && !StringUtil.contains(skipParameters, p.split("=", 2)[0], true))
                list.add(p);
        Collections.sort(list);
        return list;
    }
}
