package BelriVel;

import java.util.Hashtable;

/** How a column of a metadata reader is queried: the OData path of its property, and extra other:* attributes. */
public class QueryOptions {
    public String filterName;
    public Hashtable<String, String> extraOptions = new Hashtable<String, String>();

    public QueryOptions(String filterName) {
        this.filterName = filterName;
    }
}
