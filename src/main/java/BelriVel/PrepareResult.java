package BelriVel;

import java.util.Vector;

/** The outcome of a pushdown visit: the conditions left to apply locally, and whether all was pushed. */
public class PrepareResult {
    public Vector postFilters = new Vector();
    public boolean complete;
}
